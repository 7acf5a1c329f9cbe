package org.solmerio.engine.index.run;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.RichCommitDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Performs rollback within the storage system if this trigger is executed on a scheduled
 * {@link RollbackRequestedCommitDescriptor} or one of the hints for a {@link RollbackRequestedCommitDescriptor} as
 * provided by {@link RichCommitDescriptor#getSchedulingHints()}.
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	/**
	 * Branch name for which this {@link RollbackTrigger} will roll back all branches.
	 */
	public static final String ALL_BRANCHES = "#all-branches#";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {

		// Rollback only touches this project's partition.
		SchemaAwareStorageSystem projectStorage = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()));

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(schedulingCommit, "May not perform rollback without commit!");

		// Cut-offs are computed from the commit index before the rollback runs.
		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(schedulingCommit, projectStorage);

		getLogger().info("Performing rollback to " + schedulingCommit);
		StoreRollbackUtils.performRollback(projectStorage, timestampForBranch);

		// Reports the cut-offs actually applied, which can be earlier than the scheduling commit
		// after the consistency pass.
		jobDescriptor.setOutputCommit(buildOutputCommit(timestampForBranch));
	}

	/** Build output commit for {@link #execute} description. */
	private static CommitDescriptor buildOutputCommit(Map<String, Long> timestampForBranch) {
		// One descriptor per rolled-back branch, carrying that branch's cut-off.
		List<CommitDescriptor> commits = CollectionUtils.map(timestampForBranch.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
		if (commits.isEmpty()) {
			// No branch was rolled back.
			return null;
		}
		if (commits.size() == 1) {
			return commits.get(0);
		}
		// Several branches: the leading commit is whichever entry the hash map yields first, and
		// that order is unspecified.
		return new RichCommitDescriptor(commits.get(0), Collections.emptyList(), commits);
	}

	/** Build the rollback timestamp map (see {@link StoreRollbackUtils#performRollback}. */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(CommitDescriptor schedulingCommit,
			SchemaAwareStorageSystem projectStorage) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);
		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();

		Map<String, Long> timestampForBranch = prepareTimestampByBranchname(schedulingCommit, allCommits);
		ensureRollbackConsistency(timestampForBranch, allCommits);
		return timestampForBranch;
	}

	/** See {@link #buildRollbackTimestampForBranchMap(CommitDescriptor, SchemaAwareStorageSystem)}. */
	private static Map<String, Long> prepareTimestampByBranchname(CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		// Every branch that has at least one commit gets the same cut-off.
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			allCommits.stream().map(CommitDescriptor::getBranchName).distinct()
					.forEach(branchName -> timestampForBranch.put(branchName, schedulingCommit.getTimestamp()));
		} else {
			// a scheduled rollback request itself is not used as cut-off
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				timestampForBranch.put(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			}

			// The hints are the requested rollback targets. Per branch, the earliest cut-off wins.
			if (schedulingCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor commit : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
				}
			}
		}
		return timestampForBranch;
	}

	/**
	 * Ensure full merges when deleting commits over multiple branches. This removes the following scenario from the
	 * commit graph:
	 *
	 * <pre>
	 *   m       <-- OUT OF SCOPE
	 *  /  \ \
	 * x    o *
	 *  \    /
	 *   y  /
	 *    \/
	 *     i
	 * </pre>
	 * <p>
	 * <code>m</code> is out of scope while its children are in scope (<code>o</code> and <code>*</code>).
	 */
	private static void ensureRollbackConsistency(Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {

		// Lowering one cut-off can remove the parents of further commits, so the pass repeats
		// until nothing changes. Cut-offs only ever decrease, so the loop ends.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				// Only commits that survive the rollback but have a removed parent need handling.
				if (shouldBeDeleted(commit, timestampForBranch)
						|| !shouldAnyBeDeleted(commit.getParentCommits(), timestampForBranch)) {
					continue;
				}
				changed = true;
				// Moves the branch cut-off to just before this commit so it is removed too; min
				// keeps an earlier cut-off. For example, cut-off 200 and a commit at 150 give 149.
				// A branch without an entry gets timestamp - 1.
				timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
			}
		}
	}

	/** Returns true if any of the given commits should be deleted (see {@link #shouldBeDeleted(CommitDescriptor, Map)}). */
	private static boolean shouldAnyBeDeleted(Collection<CommitDescriptor> commits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor commit : commits) {
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** Compute whether a commit is rolled back. */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		// Only commits strictly after the cut-off are removed, so a commit exactly at the cut-off
		// stays. Branches without an entry are never touched.
		return cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp;
	}
}
