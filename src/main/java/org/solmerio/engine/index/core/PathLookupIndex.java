package org.solmerio.engine.index.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index from reversed uniform paths to original paths used to perform lookups
 * from a possibly non-uniform path expression to a requested resource. The
 * index supports lookups normalizing file separators and ignoring case.
 * Therefore it maps lowercased uniform paths (reversed) to the corresponding
 * original paths.
 */
@AIndex(name = PathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends StringIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "path-lookup";

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Add paths to this index. Stores a mapping from the lowercase, reversed
	 * paths to the original paths.
	 */
	public void addPaths(Collection<String> paths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (String path : paths) {
			// Keys are lowercased, separator-normalized, reversed and end in the separator, so a
			// prefix scan on the key finds all paths sharing a case-insensitive suffix.
			String reversedPath = normalizeAndReversePathEnsureEnding(path);
			pairs.add(reversedPath, path);
		}
		setValues(pairs);
	}

	/**
	 * Normalize all file separators to {@link UniformPathUtils#SEPARATOR},
	 * reverses the given path, and ensures that the result ends with
	 * {@link UniformPathUtils#SEPARATOR}.
	 */
	private static String normalizeAndReversePathEnsureEnding(String path) {
		// The trailing separator marks the start of the original path, so a lookup suffix ending
		// in a separator matches only whole leading segments.
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/** Lowercase, normalize and reverse the given path. */
	private static String normalizeAndReversePath(String path) {
		// Lowercasing must come before reversing so that lookups built the same way hit the same
		// keys.
		return StringUtils.reverse(UniformPathUtils.normalizeAllSeparators(path.toLowerCase()));
	}

	/** Remove the given paths from this index. */
	public void removePaths(Collection<String> paths) throws StorageException {
		// Removal has to use the exact key form of addPaths, or stored keys would not be found.
		removeValues(CollectionUtils.map(paths, PathLookupIndex::normalizeAndReversePathEnsureEnding));
	}

	/** Strip leading {@link UniformPathUtils#SEPARATOR} from the given path. */
	private static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Run a lookup for a single suffix (see
	 * {@link #lookupBestMatchForPath(String, ILogger)}).
	 */
	public List<String> lookupSingleSuffix(String suffix) throws StorageException {
		// No separator is appended here, so the suffix may end in the middle of a path segment.
		PairList<String, String> entries = getEntriesStartingWith(normalizeAndReversePath(suffix));
		// Strips the leading separator carried over from the original path so results are returned
		// without it.
		return CollectionUtils.map(entries.extractSecondList(), PathLookupIndex::stripLeadingSlash);
	}

	/**
	 * Tries to lookup a possibly not existing path in this index. E.g., if we
	 * have an index containing a single path <code>a/b/c/d/e</code>, a lookup
	 * of this exact path would work. However, a lookup of
	 * <code>f/super-b/c/d/e</code> would also work, because only the end of the
	 * actual path is matched.
	 * <p>
	 * To do this, we create the possible suffixes (starting with the longest
	 * one) and try them until we find one that matches at least one resource.
	 * The matched suffix of the given path is returned together with the
	 * matches.
	 */
	public Pair<String, List<String>> lookupPath(String path) throws StorageException {
		String subPathReversed = normalizeAndReversePathEnsureEnding(path);
		boolean firstMatch = true;
		// Separator position right after the reversed file name; cutting here would leave only the
		// file name as the suffix.
		int firstSeparatorIndex = subPathReversed.indexOf('/');

		int lastSeparatorIndex;
		// Each pass drops the leftmost remaining directory of the original path, trying the
		// longest suffix first.
		while ((lastSeparatorIndex = subPathReversed.lastIndexOf('/')) >= 0) {
			// cut off next (from left in the original path) directory
			subPathReversed = subPathReversed.substring(0, lastSeparatorIndex);

			// The file-name-only suffix is searched by prefix only on the first pass, i.e. when
			// the path has no directory part.
			if (lastSeparatorIndex != firstSeparatorIndex || firstMatch) {
				// if either
				// a) we have cut more than just a filename as suffix OR
				// b) this is the first match

				firstMatch = false;
				PairList<String, String> entries = getEntriesStartingWith(
						StringUtils.ensureEndsWith(subPathReversed, UniformPathUtils.SEPARATOR));
				if (!entries.isEmpty()) {
					// we have a match! - so we are interested
					List<String> paths = CollectionUtils.map(entries.extractSecondList(),
							PathLookupIndex::stripLeadingSlash);

					// ASSUMPTION: all paths in this index are lowercased so
					// substring lengths are equal
					int suffixBeginIndex = path.length() - subPathReversed.length();
					// The reversed key and the path have equal length only if lowercasing keeps
					// the length, so this index rests on that.
					return new Pair<>(path.substring(suffixBeginIndex), paths);
				}
			} else {
				// we did not find a match for this path but cut nothing but a
				// filename --> lets try if we have a file
				String value = getValue(StringUtils.ensureEndsWith(subPathReversed, "/"));
				if (value != null) {
					return new Pair<>(path.substring(path.length() - subPathReversed.length()),
							Collections.singletonList(value));
				}
				// After the file-name step no shorter suffix exists, so the search stops.
				break;
			}
		}
		// no suffix could be found
		return new Pair<>(null, CollectionUtils.emptyList());
	}

	/**
	 * Looks up the best possible match for the given path in this index. This
	 * is realized on top of {@link #lookupPath(String)}. Returns the first
	 * matched uniform path or null if none could be found.
	 */
	public String lookupBestMatchForPath(String path, ILogger logger) throws StorageException {
		List<String> possiblePaths = lookupPath(path).getSecond();

		if (CollectionUtils.isNullOrEmpty(possiblePaths)) {
			// A null or empty result logs a warning and yields null rather than throwing.
			logger.warn("Could not find a matching uniform path for: " + path);
			return null;
		}

		if (possiblePaths.size() > 1) {
			logger.warn("There where multiple matching uniform paths for: " + path);
		}

		// With several candidates the first in index order is returned after the warning.
		return possiblePaths.get(0);
	}

	/**
	 * Finds a unique candidate from all possible ones for the given path.
	 * Returns an empty optional if there is no or more than one candidate.
	 */
	public Optional<String> lookupUniquePath(String path) throws StorageException {
		List<String> foundUniformPaths = lookupPath(path).getSecond();
		// Both no match and several matches yield empty, so callers cannot tell these apart.
		if (foundUniformPaths.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(CollectionUtils.getAny(foundUniformPaths));
	}
}
