package com.melnevo.index.repository.tfs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for case-sensitive paths. Paths are stored under their lower cased
 * version as key, with the cased path as value.
 * <p>
 * As of now this index does not support rollbacks.
 */
@AIndex(name = UniformPathCasingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class UniformPathCasingIndex extends IndexBase implements IProjectIndex {

	/** Maps lower cased paths to their casing */
	private final Map<String, String> uniformParentPathCasingCache = new HashMap<>();

	/** Base name of the index */
	public static final String INDEX_NAME = "path-casing";

	/** Constructor. */
	public UniformPathCasingIndex(IStore store) {
		super(store);
	}

	/**
	 * Add all of the provided paths.
	 */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();

		for (String uniformPath : uniformPaths) {
			// A later path in the collection whose key matches an earlier one overwrites it in the
			// store.
			values.add(makeKey(uniformPath), makeValue(uniformPath));
		}
		store.putWithStrings(values);
	}

	/**
	 * Add the provided path. Always overwrites previous values.
	 */
	public void addPath(String uniformPath) throws StorageException {
		store.putWithString(makeKey(uniformPath), makeValue(uniformPath));
	}

	/**
	 * Try to load the path in the index. Returns null if the path is not known.
	 */
	private String getPath(String uniformPath) throws StorageException {
		// Returns null when the key has no entry, which getCasedPath relies on.
		return StringUtils.bytesToString(store.getWithString(makeKey(uniformPath)));
	}

	/** Return a list of all paths starting with the prefix. */
	private List<String> getPathsStartingWith(String prefix) throws StorageException {
		final List<String> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) {
				result.add(StringUtils.bytesToString(value));
			}
		};
		// Gathers the cased values of every key that starts with the lower cased prefix.
		store.scan(StringUtils.stringToBytes(makeKey(prefix)), callback);
		callback.throwCaughtException();
		return result;
	}

	/** Returns the value for storing the path in the index */
	private static byte[] makeValue(String uniformPath) {
		return StringUtils.stringToBytes(uniformPath);
	}

	/** Returns the key for storing the path in the index */
	private static String makeKey(String uniformPath) {
		// Keys are lower cased with the default locale, so paths that differ only in case share
		// one entry, and the last one written wins.
		return uniformPath.toLowerCase();
	}

	/**
	 * Returns the correctly cased version of the path, if possible.
	 *
	 * @param uniformPath
	 *            The path to look up
	 * @param changeType
	 *            The change type of this path in this revision
	 */
	public String getCasedPath(String uniformPath, ERepositoryChangeType changeType) throws RepositoryException {
		try {
			String casedPath = getPath(uniformPath);
			if (casedPath != null) {
				return casedPath;
			}

			// A path that is unknown but newly added takes its casing from the nearest known
			// ancestor; any other unknown path is returned as given.
			if (changeType == ERepositoryChangeType.ADD) {
				// file was not found in index and was added => check if a
				// known folder on the path provides the casing

				String parent = UniformPathUtils.getParentPath(uniformPath);
				// Walks upward, e.g. "a/b/c.txt" checks "a/b" and then "a", and stops at the first
				// parent that has any stored path below it.
				while (!StringUtils.isEmpty(parent)) {
					String prefixCased = determineCasedParentPath(parent);
					if (prefixCased != null) {
						// The cased prefix has the same length as its lower cased lookup, so the
						// rest of the path keeps its own casing: "src/new.txt" with cased prefix
						// "Src" becomes "Src/new.txt".
						return prefixCased + uniformPath.substring(prefixCased.length());
					}
					parent = UniformPathUtils.getParentPath(parent);
				}
			}
			return uniformPath;

		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the cased version of the path to an existing parent.
	 *
	 * @param parent
	 *            The parent path, lower cased before the lookup
	 */
	private String determineCasedParentPath(String parent) throws StorageException {
		parent = makeKey(parent);
		// Cached parent casings live only in memory, are never cleared, and do not see later
		// additions.
		if (uniformParentPathCasingCache.containsKey(parent)) {
			return uniformParentPathCasingCache.get(parent);
		}

		List<String> children = getPathsStartingWith(parent + "/");
		// No child is stored under this parent, so no casing can be derived and nothing is cached.
		if (children.isEmpty()) {
			return null;
		}

		// Uses the first stored child as the source of casing; its first characters, as long as
		// the parent, give the parent's casing.
		String casedPath = children.get(0).substring(0, parent.length());
		uniformParentPathCasingCache.put(parent, casedPath);
		return casedPath;
	}
}
