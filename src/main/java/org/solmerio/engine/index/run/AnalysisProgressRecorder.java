package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Used to keep track of the current state of the analysis, in order to judge the
 * scheduling of analysis jobs potentially running in parallel respectively
 * detecting conflicts.
 */
class AnalysisProgressRecorder implements Serializable {

	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Each key is a branch name, each value the state for this branch. */
	private final Map<String, BranchAnalysisState> branchAnalysisStates = new HashMap<>();

	/** Returns a string representation of the internal state. */
	public String toStateString() {
		return branchAnalysisStates.toString();
	}

	/**
	 * Records the stores written for the given commit.
	 * 
	 * @param commit
	 *            the commit to be committed (null is ignored)
	 * @param writeStores
	 *            the stores to be committed
	 */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores) {
		if (commit == null) {
			return;
		}
		// Stores accumulate per branch and timestamp; repeated calls for one commit merge into the
		// same set.
		getBranchAnalysisState(commit).updateWrittenStores(commit.getTimestamp(), writeStores);
	}

	/**
	 * Returns the branch state for the given commit creating a new one if
	 * necessary.
	 */
	private BranchAnalysisState getBranchAnalysisState(CommitDescriptor commit) {
		// A branch entry is created on first access, even by a read-only conflict query.
		return branchAnalysisStates.computeIfAbsent(commit.getBranchName(), x -> new BranchAnalysisState());
	}

	/**
	 * Discards all timestamps that are no longer used in the given list of
	 * pending jobs.
	 */
	public void discardUnusedTimestamps(List<JobDescriptor> assignedJobs, List<JobDescriptor> jobsToSchedule) {
		SetMap<String, Long> usedTimestamps = new SetMap<String, Long>();
		insertCommits(assignedJobs, usedTimestamps);
		insertCommits(jobsToSchedule, usedTimestamps);

		for (String branchName : branchAnalysisStates.keySet()) {
			BranchAnalysisState branchAnalysisState = branchAnalysisStates.get(branchName);
			// Branches without any pending job keep all their timestamps; only branches that still
			// have pending jobs are pruned.
			if (branchAnalysisState != null && usedTimestamps.containsCollection(branchName)) {
				branchAnalysisState.discardUnusedTimestamps(usedTimestamps.getCollection(branchName));
			}
		}
	}

	/** Inserts the timestamps of all scheduling commits into the given set map. */
	private static void insertCommits(List<JobDescriptor> jobs, SetMap<String, Long> usedTimestamps) {
		for (JobDescriptor job : jobs) {
			CommitDescriptor commit = job.getSchedulingCommit();
			if (commit != null) {
				usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
			}
		}
	}

	/**
	 * Returns conflict information, if it can be determined (with the
	 * information at hand) that the given scheduling state will be in conflict
	 * with one of the current ongoing analysis jobs. Only stores that are
	 * contained in the provided set are regarded in that regard (allows to limit
	 * this search to certain namespaces).
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores, boolean isPriviledgedTrigger) {
		if (schedulingCommit == null) {
			return Optional.empty();
		}

		// A null commit never conflicts, since there is no branch to check.
		return getBranchAnalysisState(schedulingCommit).getConflictInfo(schedulingCommit, transitiveWriteStores,
				isPriviledgedTrigger);
	}

	/**
	 * Resets the state of the branch of the given commit.
	 */
	public void reset(CommitDescriptor commit) {
		if (commit == null) {
			return;
		}
		getBranchAnalysisState(commit).reset(commit.getTimestamp());
	}

	/** The conflict information returned by {@link #getPotentialConflictInfo}. */
	public static class ConflictInfo {

		/** The conflict commit. */
		private final CommitDescriptor conflictCommit;

		/** The write-intersection between the scheduled job and the conflict branch. */
		private final Set<String> writeIntersection;

		/** Constructor. */
		public ConflictInfo(CommitDescriptor commitDescriptor, Set<String> writeIntersection) {
			conflictCommit = commitDescriptor;
			this.writeIntersection = writeIntersection;
		}

		/** Returns the conflict commit. */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}

		/** Returns the write stores involved in this conflict. */
		public Set<String> getWriteIntersection() {
			return writeIntersection;
		}
	}

	/** Maintains the analysis state for one branch */
	private static class BranchAnalysisState implements Serializable {

		/** Generated serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** Maps timestamps to the corresponding write stores. */
		private final SortedMap<Long, Set<String>> writtenStoresByTimestamp = new TreeMap<Long, Set<String>>();

		/** Updates the write stores. */
		public void updateWrittenStores(long timestamp, Set<String> writeStores) {
			writtenStoresByTimestamp.computeIfAbsent(timestamp, x -> new HashSet<String>()).addAll(writeStores);
		}

		/**
		 * Resets this branch state. All information except for the given
		 * timestamp is discarded.
		 */
		public void reset(long timestamp) {
			// Keeps at most the entry for this timestamp; if none was recorded, the branch state
			// becomes empty.
			writtenStoresByTimestamp.keySet().retainAll(Collections.singleton(timestamp));
		}

		/** Detects potential conflicts. */
		public Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
				Set<String> transitiveWriteStores, boolean isPriviledgedTrigger) {
			// Keys are visited in ascending order, so the earliest later conflicting timestamp is
			// reported first.
			for (long timestamp : writtenStoresByTimestamp.keySet()) {
				// A privileged trigger conflicts with any later timestamp, even with an empty
				// write overlap, and then the reported intersection may be empty.
				boolean hasWriteOverlap = isPriviledgedTrigger || !CollectionUtils
						.intersectionSet(writtenStoresByTimestamp.get(timestamp), transitiveWriteStores).isEmpty();
				// Only timestamps strictly after the scheduling commit conflict; equal or earlier
				// ones are ignored.
				if (timestamp > schedulingCommit.getTimestamp() && hasWriteOverlap) {
					return Optional.of(new ConflictInfo(
							new CommitDescriptor(schedulingCommit.getBranchName(), timestamp),
							CollectionUtils.intersectionSet(writtenStoresByTimestamp.get(timestamp),
									transitiveWriteStores)));
				}
			}
			return Optional.empty();
		}

		/**
		 * Discards all timestamps that are not used by the pending analysis
		 * jobs. The maximum timestamp is always kept.
		 */
		public void discardUnusedTimestamps(Set<Long> usedTimestamps) {
			if (writtenStoresByTimestamp.isEmpty()) {
				return;
			}

			Long maxTimestamp = writtenStoresByTimestamp.lastKey();
			// This adds to the caller's set, so the max timestamp also appears in the shared map
			// for this branch.
			usedTimestamps.add(maxTimestamp);
			writtenStoresByTimestamp.keySet().retainAll(usedTimestamps);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return writtenStoresByTimestamp.toString();
		}
	}
}
