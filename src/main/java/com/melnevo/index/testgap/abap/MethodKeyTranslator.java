/*
 * Maps the method keys of the default branch at one timestamp back to their keys at an older
 * timestamp, so that methods whose key changed in between can be reported as moves. getMovesSince
 * collects the keys of the current methods in every file that the repository log names for the
 * stored default-branch commits. getMethodIdsAt then walks those commits from newest to oldest,
 * and at each step getMethodIdsAtPreviousCommit swaps each key for its recorded predecessor key.
 * The key lists stay aligned by position throughout, with null marking a method that could not be
 * traced, so old and current keys can be paired by index at the end.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * This class allows converting between current and older method keys within the
 * default branch.
 */
public class MethodKeyTranslator {
	private final SchemaAwareStorageSystem projectStorageSystem;

	private final String defaultBranchName;

	private final ILogger logger;

	/**
	 * Commits recorded in the method-info store, kept only for the default branch; the list is
	 * read once at construction and reused by every call on this instance.
	 */
	private final List<ParentedCommitDescriptor> commits;

	/**
	 * Constructor
	 */
	public MethodKeyTranslator(SchemaAwareStorageSystem projectStorageSystem, ILogger logger)
			throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		this.logger = logger;

		// Used both to filter the stored commits and to open historic versions of the method info
		// index.
		this.defaultBranchName = projectStorageSystem
				.<CommitDescriptorIndex> openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();

		IStore rawMethodInfoStore = projectStorageSystem.openStoreChecked("tga-method-info",
				MethodInfoIndex.class, projectStorageSystem, true, null);
		this.commits = CollectionUtils
				.filter(HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawMethodInfoStore), commit -> commit
						.getBranchName().equals(defaultBranchName));
	}

	/**
	 * Returns all method moves between the given timestamps.
	 */
	public PairList<String, String> getMovesSince(long currentTime, long oldTime) throws StorageException {
		MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(defaultBranchName, currentTime));
		List<RepositoryLogFileEntry> logEntries = projectStorageSystem
				.<RepositoryLogFileIndex> openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommitsAndPath(commits, "");
		List<String> changedFiles = logEntries.stream().map(RepositoryLogFileEntry::getUniformPath).distinct()
				.collect(Collectors.toList());
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(changedFiles);
		List<String> currentMethodIds = new ArrayList<>();
		for (int i = 0; i < changedFiles.size(); i++) {
			if (containers.get(i) != null) {
				currentMethodIds.addAll(getMethodIds(changedFiles.get(i), containers.get(i)));
			}
		}

		// Aligned with currentMethodIds by position; an entry is null where tracing stopped at
		// some step.
		List<String> oldMethodIds = getMethodIdsAt(currentMethodIds, currentTime, oldTime);
		PairList<String, String> moves = new PairList<>();
		for (int i = 0; i < currentMethodIds.size(); ++i) {
			String oldMethodId = oldMethodIds.get(i);
			String currentId = currentMethodIds.get(i);
			// Unchanged keys and untraceable methods yield no move; each pair is stored as (old
			// key, current key).
			if (oldMethodId == null || currentId.equals(oldMethodId)) {
				continue;
			}
			moves.add(oldMethodId, currentId);
		}
		return moves;
	}

	/**
	 * Returns all method IDs contained in the container
	 */
	private static List<String> getMethodIds(String path, MethodInfoContainer container) {
		return CollectionUtils.map(container.keySet(), region -> MethodInfoIndex.makeKeyFromPathAndRegion(path, region));
	}

	/**
	 * Returns for each currently existing method the corresponding ID at the given old
	 * time.
	 */
	private List<String> getMethodIdsAt(List<String> currentMethodIds, long currentTime, long oldTime)
			throws StorageException {
		// Example: with commits at 30, 40 and 50, oldTime 20 and currentTime 50, the list becomes
		// [50, 40, 30] and then [50, 40, 30, 20] once oldTime is appended, giving three steps: 50
		// to 40, 40 to 30 and 30 to 20.
		List<Long> commitTimestamps = commits.stream()
				.filter(commit -> commit.getTimestamp() > oldTime && commit.getTimestamp() <= currentTime)
				.map(CommitDescriptor::getTimestamp).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		commitTimestamps.add(oldTime);
		// If no commit falls in the range, the list holds only oldTime, the loop does not run and
		// the input list itself is returned.
		List<String> oldMethodIds = currentMethodIds;
		for (int i = 0; i < commitTimestamps.size() - 1; i++) {
			long timestamp = commitTimestamps.get(i);
			// Each step reads method infos as of the newer timestamp of the pair and maps keys to
			// the next older timestamp.
			MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(defaultBranchName, timestamp));
			oldMethodIds = getMethodIdsAtPreviousCommit(oldMethodIds, methodInfoIndex, commitTimestamps.get(i + 1));
		}
		return oldMethodIds;
	}

	/**
	 * @return list of method IDs at given predecessor timestamp that predecessor(s) of
	 *         the given method IDs
	 */
	private List<String> getMethodIdsAtPreviousCommit(List<String> currentMehodIds, MethodInfoIndex methodInfoIndex,
			long previousCommitTimestamp) throws StorageException {
		// Nulls from earlier steps are skipped when loading but still pass through the loop below,
		// so positions are preserved.
		List<String> distinctPaths = currentMehodIds.stream().filter(Objects::nonNull)
				.map(MethodInfoIndex::getUniformPath).distinct().collect(Collectors.toList());
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(distinctPaths);
		// Containers may be null for paths without method infos; such a stored null reads back the
		// same as an absent path.
		Map<String, MethodInfoContainer> infosByPath = new HashMap<>();
		for (int j = 0; j < distinctPaths.size(); j++) {
			infosByPath.put(distinctPaths.get(j), containers.get(j));
		}
		Set<String> missingFiles = new HashSet<>();
		List<String> missingMethods = new ArrayList<>();
		List<String> previousMethodIds = new ArrayList<>();
		// Exactly one result per input, null included, which keeps the list aligned and is checked
		// by the assertion below.
		for (String currentMethodId : currentMehodIds) {
			previousMethodIds.add(getMethodIdAtPreviousCommit(currentMethodId, previousCommitTimestamp, infosByPath,
					missingFiles, missingMethods));
		}
		// Missing files and methods are collected over the whole step and logged once, not per
		// method.
		if (!missingFiles.isEmpty()) {
			logger.error("No method infos found for files: " + CollectionUtils.sort(missingFiles));
		}
		if (!missingMethods.isEmpty()) {
			logger.error("No method infos found for method IDs: " + CollectionUtils.sort(missingMethods));
		}
		CCSMAssert.isTrue(previousMethodIds.size() == currentMehodIds.size(),
				"Predecessor list must have the same size as current list");
		return previousMethodIds;
	}

	/**
	 * Resolves one key: a null key stays null, an unknown file or method is recorded as missing
	 * and yields null, and otherwise the single predecessor decides the result.
	 */
	private static String getMethodIdAtPreviousCommit(String currentMethodId, long previousCommitTimestamp,
			Map<String, MethodInfoContainer> infosByPath, Set<String> missingFiles, List<String> missingMethods) {
		if (currentMethodId == null) {
			return null;
		}
		Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex.getUniformPathAndRegion(currentMethodId);
		MethodInfoContainer container = infosByPath.get(pathAndRegion.getFirst());
		if (container == null) {
			missingFiles.add(pathAndRegion.getFirst());
			return null;
		}
		MethodInfo methodInfo = container.getMethodInfo(pathAndRegion.getSecond());
		if (methodInfo == null) {
			missingMethods.add(currentMethodId);
			return null;
		}
		PairList<CommitDescriptor, String> commitsAndMethodIds = methodInfo.getPredecessorCommitsWithKeys();
		// Only one predecessor entry is ever read, so a method with several parents would make the
		// choice ambiguous.
		CCSMAssert.isTrue(commitsAndMethodIds.size() == 1,
				"ABAP history commits must always have exactly one parent.");
		long prededessorTime = commitsAndMethodIds.getFirst(0).getTimestamp();
		// Example: with previousCommitTimestamp 40, a predecessor stored at 40 or later returns
		// the predecessor key; a predecessor at 25 lies before the previous commit, so the current
		// key is carried over unchanged.
		if (prededessorTime >= previousCommitTimestamp) {
			return commitsAndMethodIds.getSecond(0);
		}
		return currentMethodId;
	}

}
