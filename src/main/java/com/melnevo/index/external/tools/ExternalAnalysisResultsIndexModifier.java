package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.RichCommitDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Allows modifying the {@link ExternalAnalysisResultIndex} in a way that (future) updates are applied to the updated
 * index correctly.
 */
public class ExternalAnalysisResultsIndexModifier {

	/**
	 * Read side: every lookup of existing commits goes through this unwrapped view, so reads never
	 * see this modifier's own pending writes.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Buffers all writes until commit() is called; deleteExistingCommit and completeAddition each
	 * end by committing it.
	 */
	private final TransactionalStorageSystem transactionalStorageSystem;

	/**
	 * Write side: rollbacks and replayed commits land here, inside the pending transaction.
	 */
	private final SchemaAwareStorageSystem modificationStorageSystem;

	private final IStore inputResultStore;

	private final IStore outputResultStore;

	/**
	 * Every rollback point performed so far, in call order; scheduleRollbackIfNeeded turns them
	 * into one rollback job.
	 */
	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	private final String defaultBranchName;

	/**
	 * Interface to define a filter on which commits should be replayed from which store to which other store
	 */
	private static interface IReplayFilter {

		/** Returns true if the given commit should be replayed */
		boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit);

		/** Returns an adjusted version of the commit to be replayed (with a new parent commit attached) */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit);
	}

	/** Holds data between preparing and completing a commit */
	public static final class AdditionInfo {

		/** Must be maintained for rollback between prepare and complete */
		private final Map<String, Long> timestampByBranch;

		/** The commit to be written, with its resolved parent commits */
		private final ParentedCommitDescriptor artificialWriteCommit;

		/**
		 * A write commit that lands after the branch head keeps an empty map, which makes
		 * completeAddition replay nothing.
		 */
		private AdditionInfo(Map<String, Long> timestampByBranch, ParentedCommitDescriptor writeCommit) {
			this.timestampByBranch = timestampByBranch;
			this.artificialWriteCommit = writeCommit;
		}

		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}
	}

	/** Creates a new index modifier. */
	public ExternalAnalysisResultsIndexModifier(IStorageSystem rawProjectStorageSystem) throws StorageException {
		// Opened before the transactional wrapper exists, so the default branch name is read
		// straight from the raw storage.
		this.projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem);
		this.defaultBranchName = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
		this.transactionalStorageSystem = new TransactionalStorageSystem(rawProjectStorageSystem);
		this.modificationStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem);

		// Both stores share the store name and the raw storage, so a commit read from the input
		// can be copied to the same place in the output.
		inputResultStore = openRawExternalAnalysisResultsIndex(projectStorageSystem);
		outputResultStore = openRawExternalAnalysisResultsIndex(modificationStorageSystem);
	}

	/**
	 * Deletes a commit from the index and uses the rollback machinery to recreate the removal of the commit.
	 *
	 * @return whether the underlying data changed, i.e. the commit existed and was deleted. If the return value is
	 *         false, the call had no effect.
	 */
	public boolean deleteExistingCommit(CommitDescriptor artificialCommitDescriptor) throws StorageException {
		// Resolved against the input store, so this only finds commits that were committed before
		// this call.
		ParentedCommitDescriptor artificialDeleteCommit = HistoryUtils.resolveParentedCommit(inputResultStore,
				artificialCommitDescriptor);
		if (artificialDeleteCommit == null) {
			return false;
		}
		// Rolls back to one tick before the deleted commit, so the deleted commit and everything
		// after it is dropped, while its predecessor at timestamp-1 stays.
		CommitDescriptor rollbackCommit = ExternalUploadServiceBase.resolveArtificialToNormalBranchName(
				artificialDeleteCommit.cloneWithDecrementedTimestamp(), defaultBranchName);
		Map<String, Long> timestampByBranch = rollbackTo(rollbackCommit);

		// Rebuilds the history after the rollback point, skipping the deleted commit and relinking
		// its direct child.
		replayCommits(timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				return !commit.equals(artificialDeleteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) {
				// The artificial delete commit would still be in the parents and needs to be removed.
				if (commit.getParentCommits().isEmpty() || !artificialDeleteCommit.equals(commit.getParentCommits().get(0))) {
					return commit;
				}

				return new ParentedCommitDescriptor(commit, artificialDeleteCommit.getParentCommits());
			}
		});

		// Nothing reaches storage before this; an exception earlier leaves the project untouched.
		transactionalStorageSystem.commit();
		return true;
	}

	/**
	 * Copies all commits that should be replayed from the input to the output store, adjusting the parent (or other)
	 * information according to the filter.
	 *
	 * @param timestampByBranch
	 *            only commits beyond the given timestamp (for each branch) will be replayed
	 * @param replayFilter
	 *            the filter specifying which commits should be replayed and what adjustments to the parent commits need
	 *            to be done before replaying
	 */
	private void replayCommits(Map<String, Long> timestampByBranch, IReplayFilter replayFilter) throws StorageException {
		// No rollback happened, so nothing was removed from the output and nothing has to be
		// restored.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		List<ParentedCommitDescriptor> allArtificialCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(inputResultStore);
		// Sorted so commits are copied oldest first; a commit's parents are then written before
		// the commit itself.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			// Only commits the rollback removed (after the branch's timestamp) are candidates;
			// older ones are still in the output store.
			boolean needsReplay = RollbackTrigger.shouldBeDeleted(artificialCommit, timestampByBranch)
					&& replayFilter.mayBeReplayed(artificialCommit);
			if (needsReplay) {
				ExternalAnalysisResultIndexUtils.copyCommit(replayFilter.adjustParent(artificialCommit),
						inputResultStore, outputResultStore);
			}
		}
	}

	/**
	 * If a rollback was recorded (see {@link #deleteExistingCommit(CommitDescriptor)}), schedules the rollback and
	 * returns true. The rollback should be scheduled before any new commits are added to the same project.
	 */
	public boolean scheduleRollbackIfNeeded(String projectName, SchemaAwareStorageSystem globalPartition)
			throws StorageException {
		if (rollbackCommits.isEmpty()) {
			return false;
		}

		// One rollback is scheduled as-is. With several, the first one is wrapped in a
		// RichCommitDescriptor that carries the whole list.
		CommitDescriptor rollbackCommit = rollbackCommits.get(0);
		if (rollbackCommits.size() > 1) {
			// The list is not cleared, so calling this again schedules the same rollback again.
			rollbackCommit = new RichCommitDescriptor(rollbackCommit, Collections.emptyList(), rollbackCommits);
		}

		JobDescriptor rollbackJob = new JobDescriptor(projectName, RollbackTrigger.class, rollbackCommit);
		WorkerIndex workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(rollbackJob);
		return true;
	}

	/**
	 * Prepares a commit descriptor by calculating its parent commit and possibly triggering a rollback. Returns
	 * {@link AdditionInfo} needed for {@link #completeAddition(AdditionInfo)}. Must be called immediately before
	 * completing the addition via {@link #completeAddition(AdditionInfo)} to reduce the chance of intermittent changes.
	 * Important note: This call may immediately roll back the modification store! Conversely, it should be called after
	 * scheduling the rollback (if needed) via {@link #scheduleRollbackIfNeeded(String, SchemaAwareStorageSystem)}.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor artificialWriteCommit) throws StorageException {
		// The lookup uses the input store, so this tests against committed data only.
		ExternalAnalysisCommitInfo lastCommit = getLastCommitOnBranch(inputResultStore,
				artificialWriteCommit.getBranchName());

		// Empty means no rollback was done and completeAddition will have nothing to replay.
		Map<String, Long> timestampByBranch = Collections.emptyMap();
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		// An empty branch gets its parent from the project's commit history instead, and may end
		// up with no parent at all.
		if (lastCommit == null) {
			findBestParentCommit(artificialWriteCommit).ifPresent(commit -> parentCommits.add(commit));
		} else if (lastCommit.getTimestamp() < artificialWriteCommit.getTimestamp()) {
			// Normal case without Rollback: New commits are added on top of the branch
			parentCommits.add(lastCommit.getCommit());
		} else {
			// The new commit is not later than the head, so it is inserted into history: roll back
			// to just before it, then take the new head from the output store.
			CommitDescriptor rollbackCommit = ExternalUploadServiceBase.resolveArtificialToNormalBranchName(
					artificialWriteCommit.cloneWithDecrementedTimestamp(), defaultBranchName);
			timestampByBranch = rollbackTo(rollbackCommit);

			// Read from the output store because that store now reflects the rollback; the input
			// store still has the newer commits.
			lastCommit = getLastCommitOnBranch(outputResultStore, artificialWriteCommit.getBranchName());
			if (lastCommit == null) {
				findBestParentCommit(artificialWriteCommit).ifPresent(commit -> parentCommits.add(commit));
			} else {
				parentCommits.add(lastCommit.getCommit());
			}
		}
		return new AdditionInfo(timestampByBranch,
				new ParentedCommitDescriptor(artificialWriteCommit, parentCommits));
	}

	/** Returns metadata for the last commit in the index on the given branch. */
	private static ExternalAnalysisCommitInfo getLastCommitOnBranch(IStore store, String branchName)
			throws StorageException {
		// Reads the head of the branch only, so this is the latest upload on that branch whatever
		// its timestamp.
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(
				HistoryAccessOption.readHead(branchName).createStore(store,
						ExternalAnalysisResultIndexUtils.EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
		return resultIndex.getCommitInfo();
	}

	/** Rolls back the modification storage to the given commit and records it for later scheduling. */
	private Map<String, Long> rollbackTo(CommitDescriptor rollbackCommit) throws StorageException {
		// The map holds, per branch, the timestamp beyond which commits are discarded.
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit,
				projectStorageSystem);

		// External analysis uses a different main branch name than other code, so we need to map it before rolling back
		if (timestampByBranch.containsKey(defaultBranchName)) {
			// Without this second key the external-analysis main branch would not be rolled back.
			// Both keys then hold the same timestamp.
			timestampByBranch.put("##ext-main-branch##", timestampByBranch.get(defaultBranchName));
		}
		// Only the external-analysis-results store is rolled back, and only inside the pending
		// transaction.
		StoreRollbackUtils.performRollback(modificationStorageSystem, "external-analysis-results",
				projectStorageSystem.getSchema(), timestampByBranch);
		// Recorded even if no caller schedules the rollback later.
		rollbackCommits.add(rollbackCommit);
		return timestampByBranch;
	}

	/**
	 * Finds a parent commit that is both known to melnevo and included in the external analysis results index. Based
	 * solely on the timestamp. Prefers the latest commit.
	 */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);
		// The timestamp is incremented so that a commit at exactly the write timestamp also counts
		// as "before".
		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex
				.getFirstActualCommitBefore(writeCommit.cloneWithIncrementedTimestamp(), 0);

		if (existingCommit.isPresent()) {
			List<CommitDescriptor> storedHistory = commitDescriptorIndex
					.getCommitHistoryWithFirstParentCommits(existingCommit.get(), 0);
			List<ParentedCommitDescriptor> knownCommits = HistoryUtils
					.extractCommitDescriptorsFromRawBranchedStore(inputResultStore);

			// Only commits that both lie on the first-parent history and exist in the results
			// index can be parents; max picks the newest of them.
			Set<CommitDescriptor> intersection = CollectionUtils.intersectionSet(storedHistory, knownCommits);
			if (!intersection.isEmpty()) {
				return Optional.of(Collections.max(intersection));
			}
		}
		return Optional.empty();
	}

	private static IStore openRawExternalAnalysisResultsIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openStoreChecked("external-analysis-results",
				ExternalAnalysisResultIndex.class, projectStorageSystem, true, null);
	}

	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Completes the addition of the given {@link AdditionInfo}. Copies all commit data once more from the input store
	 * to the output store, mapping the parent commit as necessary. Finishes the currently active addition transaction.
	 */
	public void completeAddition(AdditionInfo rollbackInformation) throws StorageException {
		// Called after the new commit has been written to the output store; re-adds the later
		// commits that the rollback removed.
		replayCommits(rollbackInformation.timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
				// The new commit itself is not replayed
				return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
				// If it's the next successor commit to the write commit, it needs an updated commit parent
				CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
				CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit.getFirstParentCommit();
				// A root write commit (null parent) only relinks the former root of its own branch.
				boolean isSuccessor = commitParent != null ? commitParent.equals(writeParent)
						: writeParent == null && artificialCommit.getBranchName()
								.equals(rollbackInformation.artificialWriteCommit.getBranchName());
				if (isSuccessor) {
					return new ParentedCommitDescriptor(artificialCommit,
							Collections.singletonList(rollbackInformation.artificialWriteCommit));
				}

				return artificialCommit;
			}
		});

		// Commits the rollback and every replayed commit at once.
		transactionalStorageSystem.commit();
	}

}
