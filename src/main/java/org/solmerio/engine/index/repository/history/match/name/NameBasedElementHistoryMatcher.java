package org.solmerio.engine.index.repository.history.match.name;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.detection.IUnitProvider;
import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.code_clones.index.store.mem.InMemoryCloneIndexStore;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.history.match.ElementHistoryMatcherBase;
import org.solmerio.engine.index.repository.history.match.clone.CloneMatcher;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An element history matcher using name similarity.
 */
@ASolmeRioProcessor(description = "A element history matcher using name similarity.")
public class NameBasedElementHistoryMatcher extends ElementHistoryMatcherBase {

	/** Used clone detection threshold. */
	private static final double CLONE_THRESHOLD_1 = 0.5;
	/** Used similarity clone detection threshold. */
	private static final double CLONE_THRESHOLD_2 = 0.5;

	/** The default minimum length = 5 requires at least 5 tokens to match. */
	private static final int DEFAULT_CHUNK_LENGTH = 5;

	/** Index to access added, deleted, and changed tokens */
	private TokenElementIndex tokenIndexHead;
	/** Used to access changed files */
	private TokenElementIndex tokenIndexPrevious;

	/** Commit to process. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * Used to find candidates for possible matches.
	 */
	@ASolmeRioFieldParameter(parameter = "paths-by-name", attribute = "r-index", description = "Reference to the path index.")
	public PathByNameIndex pathIndex;

	/**
	 * The component used for token-based normalization. This is needed to
	 * compute the units, which are then used for the similarities after the
	 * delta scope splitting.
	 */
	@ASolmeRioFieldParameter(parameter = "normalization", attribute = "ref", description = "Sets the normalization used. This should be a token-based normalization.")
	public IUnitProvider<ITokenResource, Unit> tokenBasedNormalization;

	/** Stores unit sizes of the added files and their compared origin candidates */
	private final Map<String, Integer> fileSizeInUnits = new HashMap<>();

	/**
	 * An index to access the content and type information of all elements. Used
	 * to access added, deleted, changed, and moved tokens.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex tokenIndexHead,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index at previous timestamp.") TokenElementIndex tokenIndexPrevious) {
		this.tokenIndexHead = tokenIndexHead;
		this.tokenIndexPrevious = tokenIndexPrevious;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths,
			CommitDescriptor commit) throws StorageException {

		Map<String, ElementHistoryEntry> matches = new HashMap<>();

		// reduce to paths for which code data is available
		List<String> addedPathsAsList = new ArrayList<>(TokenElementIndexDeltaScope.reduceToCodePaths(addedPaths));

		// look for possible matches for all added paths
		List<String> addedNames = PathByNameIndex.extractNamesFromPaths(addedPathsAsList);
		// Entries come back in the same order as the names, so index i ties each entry to the
		// added path at index i; this assumes extractNamesFromPaths yields one name per path in
		// list order.
		List<PathEntry> pathEntries = pathIndex.getValues(addedNames);
		for (int i = 0; i < addedNames.size(); i++) {
			PathEntry pathEntry = pathEntries.get(i);
			String addedPath = addedPathsAsList.get(i);
			// Every added path should already have been registered in the path index for this
			// commit, so a missing entry means the index was not updated before matching.
			CCSMAssert.isNotNull(pathEntry, "Path entry value was null for: " + addedNames.get(i));

			// A failure for one added path is logged and skipped so the remaining paths are still
			// matched.
			try {
				performPairwiseComparisonWithOriginCandidates(addedPath, getSortedCandidatePaths(addedPath, pathEntry),
						matches);
			} catch (SolmeRioException e) {
				e.printStackTrace();
				getLogger().error(e.getMessage(), e);
			}
		}

		return matches;
	}

	/**
	 * Performs a pairwise comparison of the added path with the origin
	 * candidates in the given order and stops at the first match.
	 */
	private void performPairwiseComparisonWithOriginCandidates(String addedPath, List<String> originCandidates,
			Map<String, ElementHistoryEntry> matches) throws SolmeRioException {

		for (String originCandidate : originCandidates) {
			// A fresh two-file clone index is built for each pair, so only these two files are
			// compared; the first candidate that matches wins and the rest are never examined.
			if (buildInMemoryCloneIndexForPair(addedPath, originCandidate).findMatch(addedPath, matches, commit)) {
				break;
			}
		}
	}

	/** Sort candidates by path similarity */
	private List<String> getSortedCandidatePaths(String filePath, PathEntry pathEntry) {
		List<String> candidates = new ArrayList<>();
		for (String path : pathEntry.getAllPaths()) {
			// current lookup file can not be origin candidates
			if (path.equals(filePath)) {
				continue;
			}
			// origin candidates had Timestamp < current timestamp
			if (pathEntry.getAddedTimestamp(path) >= commit.getTimestamp()) {
				continue;
			}
			// origin candidate can be deleted only in current commit
			Long deletedTimestamp = pathEntry.getDeletedTimestamp(path);
			// A path deleted in an earlier commit is excluded, while one deleted in exactly this
			// commit stays a candidate, since that is the typical move or rename case.
			if (deletedTimestamp != null && !(deletedTimestamp == commit.getTimestamp())) {
				continue;
			}
			candidates.add(path);
		}
		// Sorting puts the path with the smallest diff to the added path first, so a nearby file
		// with the same name is tried before distant ones.
		Collections.sort(candidates, new PathSimiliaritySorter(filePath));

		return candidates;
	}

	/**
	 * Creates an in-memory clone index store for a lookup file and potential
	 * origin candidate.
	 */
	private CloneMatcher buildInMemoryCloneIndexForPair(String addedPath, String existingPath) throws SolmeRioException {
		InMemoryCloneIndexStore inMemoryCloneIndex = new InMemoryCloneIndexStore();
		PersistedOptions options = setOptions(inMemoryCloneIndex);
		insertFilesIntoCloneIndex(addedPath, existingPath, new CloneIndex(inMemoryCloneIndex, getLogger()));

		return new CloneMatcher(inMemoryCloneIndex, options, CLONE_THRESHOLD_1, CLONE_THRESHOLD_2, fileSizeInUnits,
				getLogger());
	}

	/** Inserts the added file and the existing file into the clone index. */
	private void insertFilesIntoCloneIndex(String addedPath, String existingPath, CloneIndex cloneIndex)
			throws SolmeRioException {
		// The added file is read from the head index and the origin candidate from the previous
		// index, because the candidate may already be deleted at head.
		TokenElementInfo elementInfo = tokenIndexHead.getValue(addedPath);
		if (elementInfo == null) {
			getLogger().error("No content found for " + addedPath + ". Using empty content instead!");
			// Missing head content is replaced by an empty element so the comparison still runs;
			// it can then hardly exceed the clone thresholds.
			elementInfo = new TokenElementInfo(addedPath, ELanguage.JAVA, "", Collections.emptyList());
		}

		int units = cloneIndex.insertFile(new TokenElementIndexDeltaScope.IndexTokenElement(elementInfo));
		// Unit counts are stored per path in a map shared across all pairs of this matcher, and
		// the matcher reads them to relate clone size to file size.
		fileSizeInUnits.put(addedPath, units);

		TokenElementInfo elementInfo2 = tokenIndexPrevious.getValue(existingPath);
		CCSMAssert.isTrue(elementInfo2 != null, "Did not find the existing element");
		int units2 = cloneIndex.insertFile(new TokenElementIndexDeltaScope.IndexTokenElement(elementInfo2));
		fileSizeInUnits.put(existingPath, units2);
	}

	/** Initialize and return the options. */
	private PersistedOptions setOptions(ICloneIndexStore store) throws StorageException {
		PersistedOptions options = new PersistedOptions(store);

		// set tokenized normalization for all languages
		for (ELanguage language : ELanguage.values()) {
			PersistedOptions.setNormalization(store, language, tokenBasedNormalization);
		}

		// set a small minimum length
		PersistedOptions.setChunkLength(store, DEFAULT_CHUNK_LENGTH);

		return options;
	}

	/**
	 * A comparator which sorts paths by their similarity to the given path
	 * (first, most similar).
	 */
	private static class PathSimiliaritySorter implements Comparator<String> {

		/** The complete path of the add file split into parts */
		private final String[] splittedPath;

		/** Create new path sorter for the given path */
		public PathSimiliaritySorter(String path) {
			splittedPath = UniformPathUtils.splitPath(path);
		}

		/** {@inheritDoc} */
		@Override
		public int compare(String path1, String path2) {
			Diff.Delta<String> delta1 = Diff.computeDelta(UniformPathUtils.splitPath(path1), splittedPath);
			Diff.Delta<String> delta2 = Diff.computeDelta(UniformPathUtils.splitPath(path2), splittedPath);
			// A negative result puts path1 first, so the ordering is ascending by edit distance
			// between path segments.
			return delta1.getSize() - delta2.getSize();
		}

	}
}
