package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Finds the best job that can currently be assigned.
 */
/* package */class BestAssignableJobFinder {

	/**
	 * The maximum number of commits that are tested before stopping the search
	 * for a job that can be assigned.
	 */
	private static final int CONCURRENT_COMMIT_LIMIT = 10;

	private final List<JobDescriptor> assignedJobs;
	private final List<JobDescriptor> jobsToSchedule;

	private final ProjectSchedulerState projectSchedulerState;

	/**
	 * Stores that are written by currently assigned jobs. This can be used to
	 * prevent parallel writes.
	 */
	private final Set<String> currentlyWrittenStores = new HashSet<>();

	/**
	 * Stores that are written by currently assigned jobs that do not support
	 * parallel writes. This can be used to prevent parallel writes.
	 */
	private final Set<String> currentlyWrittenIsolatedStores = new HashSet<>();

	/**
	 * Transitive write store set (including all write stores of the job itself)
	 * per commit to be scheduled.
	 */
	private final SetMap<CommitDescriptor, String> transitiveWriteSetByCommit = new SetMap<>();

	/**
	 * Transitive write blocking read store set (including all write blocking
	 * read stores of the job itself) per commit to be scheduled.
	 */
	private final SetMap<CommitDescriptor, String> transitiveWriteBlockingReadSetByCommit = new SetMap<>();

	/**
	 * Commit descriptor index used to look up the parents of commits. This can
	 * be <code>null</code>, in which case no parent commits are looked up.
	 */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Cache for the parents of commits. */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/** Constructor. */
	public BestAssignableJobFinder(List<JobDescriptor> assignedJobs, List<JobDescriptor> jobsToSchedule,
			ProjectSchedulerState projectSchedulerState, CommitDescriptorIndex commitDescriptorIndex,
			boolean onlyPrivileged) throws TriggerCompilationException {

		this.assignedJobs = assignedJobs;
		// Keeps privileged jobs always and all jobs when onlyPrivileged is false.
		this.jobsToSchedule = CollectionUtils.filter(jobsToSchedule,
				job -> job.getTriggerType() == ETriggerType.PRIVILEGED || !onlyPrivileged);
		this.projectSchedulerState = projectSchedulerState;
		this.commitDescriptorIndex = commitDescriptorIndex;

		fillCurrentlyWrittenStores();
		// Both assigned and pending jobs feed the transitive sets, so pending jobs on earlier
		// commits also block later ones.
		fillTransitiveReadWriteSets(this.assignedJobs);
		fillTransitiveReadWriteSets(this.jobsToSchedule);
	}

	/** Fills the {@link #currentlyWrittenStores} set. */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (JobDescriptor job : assignedJobs) {
			ITrigger trigger = projectSchedulerState.getTrigger(job);
			currentlyWrittenStores.addAll(trigger.getWriteStores());

			// Anything other than PARALLEL, so both ISOLATED and OUTPUT_ISOLATED, marks its write
			// stores as exclusive.
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(trigger.getWriteStores());
			}
		}
	}

	/**
	 * Fills the transitive write and write blocking read set structures for the
	 * given jobs.
	 * <p>
	 * This method has to be called for assigned and jobs to schedule because
	 * new transitive reads from the jobs to schedule should also be able to
	 * influence jobs to schedule as long as those jobs have not started.
	 */
	private void fillTransitiveReadWriteSets(List<JobDescriptor> jobs) throws TriggerCompilationException {
		for (JobDescriptor job : jobs) {
			ITrigger trigger = projectSchedulerState.getTrigger(job);
			transitiveWriteSetByCommit.addAll(job.getSchedulingCommit(), trigger.getTransitiveWriteStores());
			transitiveWriteBlockingReadSetByCommit.addAll(job.getSchedulingCommit(),
					trigger.getTransitiveWriteBlockingReadStores());
		}
	}

	/**
	 * Returns the best job to be scheduled next or <code>null</code> if no job
	 * can be scheduled right now.
	 */
	public JobDescriptor findBestAssignableJob() throws TriggerCompilationException, StorageException {
		if (isGloballyIsolatedJobRunning()) {
			// we must not schedule any job when there is a globally isolated
			// job running or we would violate a global isolation
			return null;
		}

		// optimization #1: group by commit such that each pass
		// deals with a single commit
		ListMap<CommitDescriptor, JobDescriptor> schedulableJobsByCommit = new ListMap<>();
		for (JobDescriptor job : jobsToSchedule) {
			schedulableJobsByCommit.add(job.getSchedulingCommit(), job);
		}

		// all global jobs are first
		if (schedulableJobsByCommit.containsCollection(null)) {
			// Commit-less jobs take precedence; if none of them can be scheduled, null is returned
			// and no commit-bound job is tried in this pass.
			return findBestAssignableJob(schedulableJobsByCommit.getCollection(null));
		}
		// Only reached when no commit-less job is pending, so the commit loop below never gets a
		// null key.
		schedulableJobsByCommit.removeCollection(null);

		// all jobs referring to commits
		int count = 0;
		// Commits are tried in timestamp order, and the first commit that yields a schedulable job
		// wins.
		for (CommitDescriptor commit : CollectionUtils.sort(schedulableJobsByCommit.getKeys(),
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR)) {
			JobDescriptor bestJob = findBestAssignableJob(schedulableJobsByCommit.getCollection(commit));
			if (bestJob != null) {
				return bestJob;
			}
			count++;
			// The check runs after the increment with a strict comparison, so up to
			// CONCURRENT_COMMIT_LIMIT + 1 commits (11) are tried before giving up.
			if (count > CONCURRENT_COMMIT_LIMIT) {
				break;
			}
		}
		return null;
	}

	/** Determines whether there is a globally isolated job currently. */
	private boolean isGloballyIsolatedJobRunning() throws TriggerCompilationException {
		for (JobDescriptor job : assignedJobs) {
			ITrigger trigger = projectSchedulerState.getTrigger(job);
			// Only ISOLATED triggers block everything; a privileged or commit-less job with
			// another concurrency does not.
			if (trigger.getConcurrency() == ETriggerConcurrency.ISOLATED && isGloballyIsolated(job, trigger)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether the given job is globally isolated.
	 * <p>
	 * A job is globally isolated on one of these conditions:
	 * <ol>
	 * <li>it has no commit associated, or
	 * <li>it is a privileged job.
	 * </ol>
	 */
	private static boolean isGloballyIsolated(JobDescriptor job, ITrigger trigger) {
		return (trigger instanceof PrivilegedTriggerBase) || job.getSchedulingCommit() == null;
	}

	/** Does the actual search in the given job collection. */
	private JobDescriptor findBestAssignableJob(List<JobDescriptor> assignableJobs)
			throws TriggerCompilationException, StorageException {
		for (JobDescriptor job : getBestExecutionOrderJobs(assignableJobs)) {
			if (canBeScheduled(job)) {
				return job;
			}
		}

		return null;
	}

	/**
	 * Returns the jobs with best execution order index from the given list.
	 */
	private List<JobDescriptor> getBestExecutionOrderJobs(List<JobDescriptor> jobs)
			throws TriggerCompilationException {
		// A job whose index is Integer.MAX_VALUE is still collected through the equality check
		// below; an empty input yields an empty list.
		int bestExecutionOrderIndex = Integer.MAX_VALUE;

		List<JobDescriptor> result = new ArrayList<>();
		for (JobDescriptor job : jobs) {
			int executionOrderIndex = projectSchedulerState.getTrigger(job).getExecutionOrderIndex();
			// A strictly better index drops earlier ties, so for indices 3, 1, 1 only the two jobs
			// with 1 remain, in input order.
			if (executionOrderIndex < bestExecutionOrderIndex) {
				bestExecutionOrderIndex = executionOrderIndex;
				result.clear();
			}

			if (executionOrderIndex == bestExecutionOrderIndex) {
				result.add(job);
			}
		}

		return result;
	}

	/**
	 * Determines whether the job can be scheduled.
	 *
	 * @return Whether the job can be scheduled
	 */
	private boolean canBeScheduled(JobDescriptor job) throws TriggerCompilationException, StorageException {
		ITrigger trigger = projectSchedulerState.getTrigger(job);

		if (isInIsolationConflict(job, trigger)) {
			// not allowed to run alongside other jobs
			return false;
		}

		if (containsAny(currentlyWrittenIsolatedStores, trigger.getWriteStores())) {
			// one of the write stores is written exclusively, no other writer
			// allowed
			return false;
		}

		// Stricter than the check above: any current writer of these stores blocks, even a
		// PARALLEL one.
		if (trigger.getConcurrency() == ETriggerConcurrency.OUTPUT_ISOLATED
				&& containsAny(currentlyWrittenStores, trigger.getWriteStores())) {
			// OUTPUT_ISOLATED ensures that the store content does not change, so
			// each of the write stores cannot be written to any other job
			// during the run such that it must not be already written to
			return false;
		}

		CommitDescriptor commit = job.getSchedulingCommit();

		// The job's own commit set includes its own write stores, so these are excluded to keep a
		// job from blocking itself; a read store written by another job on the same commit still
		// blocks.
		if (containsAnyBut(transitiveWriteSetByCommit.getCollection(commit), trigger.getReadStores(),
				trigger.getWriteStores())) {
			// cannot run in parallel with later writes
			return false;
		}

		if (isBlockedByPendingWrites(trigger, commit)) {
			return false;
		}

		if (isBlockedByPendingTransitiveReads(trigger, commit)) {
			return false;
		}

		return true;
	}

	/**
	 * Checks whether there are jobs on potential predecessor commits writing to
	 * any of the stores that the given trigger is writing to or reading from
	 * the previous state. If so the trigger cannot be executed.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger, CommitDescriptor commit) throws StorageException {
		for (CommitDescriptor previousCommit : transitiveWriteSetByCommit.getKeys()) {

			if (!isPotentialPredecessor(previousCommit, commit)) {
				continue;
			}

			Set<String> previousWrittenStores = transitiveWriteSetByCommit.getCollection(previousCommit);
			if (containsAny(previousWrittenStores, trigger.getWriteStores())
					|| containsAny(previousWrittenStores, trigger.getReadOnlyPreviousStores())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether there are jobs on potential predecessor commits with
	 * write blocking reads from any of the stores that the given trigger is
	 * writing to. If so the trigger cannot be executed.
	 */
	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger, CommitDescriptor commit)
			throws StorageException {
		for (CommitDescriptor previousCommit : transitiveWriteBlockingReadSetByCommit.getKeys()) {

			if (!isPotentialPredecessor(previousCommit, commit)) {
				continue;
			}

			Set<String> previousWriteBlockingReadStores = transitiveWriteBlockingReadSetByCommit
					.getCollection(previousCommit);
			if (containsAny(previousWriteBlockingReadStores, trigger.getWriteStores())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether the given isolated job is conflicting with the
	 * currently assigned jobs.
	 */
	private boolean isInIsolationConflict(JobDescriptor isolatedJob, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}

		if (isGloballyIsolated(isolatedJob, trigger)) {
			// must not run with any other job
			return !assignedJobs.isEmpty();
		}

		// Here the job has a commit, so isolation is per commit: any assigned job on the same
		// commit conflicts.
		for (JobDescriptor assignedJob : assignedJobs) {
			if (Objects.equals(isolatedJob.getSchedulingCommit(), assignedJob.getSchedulingCommit())) {
				// in this case they are not allowed to run alongside
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether any element of candidates is contained in container.
	 */
	private static <T> boolean containsAny(Set<T> container, Collection<T> candidates) {
		// A null candidate collection counts as empty.
		if (candidates != null) {
			for (T t : candidates) {
				if (container.contains(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether any element of candidates is contained in container
	 * without considering the elements of the given exclusion set.
	 */
	private static <T> boolean containsAnyBut(Set<T> container, Collection<T> candidates, Set<T> exculsionSet) {
		if (candidates != null) {
			for (T t : candidates) {
				if (!exculsionSet.contains(t)) {
					if (container.contains(t)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Is predecessorCandidate <b>potentially</b> a predecessor of
	 * successorCandidate?
	 */
	private boolean isPotentialPredecessor(CommitDescriptor predecessorCandidate, CommitDescriptor successorCandidate)
			throws StorageException {
		// A commit-less predecessor precedes every commit-bound job; a commit-less successor has
		// no predecessors, and two nulls are unrelated.
		if (predecessorCandidate == null) {
			return successorCandidate != null;
		}
		if (successorCandidate == null) {
			return false;
		}

		Deque<CommitDescriptor> successorCandidates = new LinkedList<>();
		Set<CommitDescriptor> seenSuccessorCommits = new HashSet<>();
		successorCandidates.add(successorCandidate);
		seenSuccessorCommits.add(successorCandidate);

		while (!successorCandidates.isEmpty()) {
			successorCandidate = successorCandidates.poll();

			// Equal timestamps are cut off too, so a commit is never its own predecessor, and jobs
			// on the same commit never block each other in the predecessor checks.
			if (successorCandidate.getTimestamp() <= predecessorCandidate.getTimestamp()) {
				// reached timestamp cut-off
				continue;
			}

			// a later commit on the same branch is treated as a successor
			if (predecessorCandidate.getBranchName().equals(successorCandidate.getBranchName())) {
				return true;
			}

			// explore successorCandidate's parents
			for (CommitDescriptor successorParent : determineParents(successorCandidate)) {
				if (successorParent.equals(predecessorCandidate)) {
					return true;
				}
				// Merge commits can reach the same parent more than once; the seen set visits each
				// parent only once.
				if (seenSuccessorCommits.add(successorParent)) {
					successorCandidates.add(successorParent);
				}
			}
		}

		return false;
	}

	/**
	 * Determines the parent commits for a given commit.
	 *
	 * @return The parent commits of the given commit. Returns an empty list if
	 *         no commit with parent information can be found.
	 */
	private List<CommitDescriptor> determineParents(CommitDescriptor commit) throws StorageException {
		ParentedCommitDescriptor parentedCommit = null;
		// containsKey is used instead of a null check so that commits missing from the index
		// (cached as null) are not looked up again.
		if (parentedCommitCache.containsKey(commit)) {
			parentedCommit = parentedCommitCache.get(commit);
		} else if (commitDescriptorIndex != null) {
			parentedCommit = commitDescriptorIndex.getCommit(commit);
			parentedCommitCache.put(commit, parentedCommit);
		}
		if (parentedCommit == null) {
			return Collections.emptyList();
		}
		return parentedCommit.getParentCommits();
	}

}
