package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RichCommitDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Encapsulates the scheduler state bound to a project, meaning all state of the
 * scheduler except global state (like execution slots) and job queues.
 * 
 * <i>Not thread-safe.</i>
 */
/* package */class ProjectSchedulerState implements Serializable {

	/**
	 * Used to determine possible commits that were merged wrongly. We use this
	 * parameters to see if there has been a another commit on a different
	 * branch that happened a certain amount of time before the merge commit.
	 */
	private static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10, PARENT_COMMIT_MERGE_MAX_OFFSET = 100;

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ProjectSchedulerState.class);

	/** Version ID. */
	private static final long serialVersionUID = 1;

	/** Name of the project being handled by this scheduler. */
	private final String project;

	/** Global state (to access other project states). */
	private final SchedulerState globalState;

	/** Jobs to schedule. */
	private final List<JobDescriptor> jobsToSchedule = new ArrayList<>();

	/** Set of triggers never to be scheduled again. */
	private final Set<String> nonScheduledTriggers = new HashSet<>();

	/**
	 * Names of triggers externally scheduled (in that period) but not yet
	 * executed.
	 */
	private final Set<String> externallyScheduledTriggers = new HashSet<>();

	/**
	 * Whether periodic jobs already scheduled. This is needed for a corner case
	 * in which some periodic jobs might be scheduled after certain internal
	 * point in time and also required after a (re-)load.
	 */
	private boolean periodicJobsScheduled = false;

	/** Recorder for analysis progress. */
	private AnalysisProgressRecorder progressRecorder = new AnalysisProgressRecorder();

	/**
	 * Compiled triggers. This is used to obtain input/output {@link Delta}s,
	 * manage dispatching, and fail index construction on errors. We use a list
	 * and do a lookup by name, since that way trigger scheduling is on a simple
	 * ArrayList instead of a Set.
	 */
	private transient List<BlockTrigger> triggers;

	/** Cache for (name -> {@link ITrigger} mapping. */
	private transient Map<String, ITrigger> triggersByName;

	/** Triggers by delta name. */
	private transient ListMap<String, BlockTrigger> triggersByDelta;

	/** Work work done (work units per commit). */
	private final CounterSet<CommitDescriptor> workDone = new CounterSet<>();

	/** Remaining work open (work units per commit). */
	private final CounterSet<CommitDescriptor> workOpen = new CounterSet<>();

	/** The analysis state. */
	private EAnalysisState analysisState = EAnalysisState.INITIAL_ANALYSIS;

	/** Creates a new project scheduler state. */
	public ProjectSchedulerState(String project, SchedulerState globalState,
			PerformanceIndexBase performanceIndex) throws StorageException {
		this.project = project;
		this.globalState = globalState;

		// to reflect that we start in initial analysis state
		performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
	}

	/**
	 * Obtains the {@link ITrigger} for the given job. This is a performance
	 * measure to avoid repeated compilation of the same triggers.
	 * 
	 * @param job
	 *            The {@link JobDescriptor} to obtain the {@link ITrigger} for
	 * 
	 * @throws TriggerCompilationException
	 *             In the case of compilation errors.
	 */
	public ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		String triggerName = job.getTriggerName();

		// we have to tolerate not having the triggers loaded, since e.g.
		// during initialization of this object, other projects might access our
		// methods
		if (triggersByName == null) {
			triggersByName = new HashMap<>();
		}

		// can be dynamically instantiated on the fly
		if (job.getTriggerType() == ETriggerType.PRIVILEGED && !triggersByName.containsKey(triggerName)) {
			triggersByName.put(triggerName, PrivilegedTriggerBase.createTrigger(triggerName));
		}

		ITrigger trigger = triggersByName.get(triggerName);
		// Reached for a block trigger that loadTriggers did not compile into the map.
		if (trigger == null) {
			CCSMAssert.fail("Fatal error. Trigger " + triggerName + " in project " + project
					+ " was null for job: " + job);
		}

		return trigger;
	}

	/**
	 * Loads the triggers for a project. This will fail if the triggers cannot
	 * be compiled. At that stage we also check consistency, i.e. verify
	 * matching between user-specified trigger dependencies and actual schema.
	 * 
	 * @param projectStorageSystem
	 *            Project storage system to read stored trigger descriptions
	 *            from.
	 * @param specificationLoader
	 *            Specification loader used for loading selectors.
	 * 
	 * @param globalStorageSystem
	 *            Global storage system to read the global schema from.
	 */
	public void loadTriggers(SchemaAwareStorageSystem projectStorageSystem,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException {
		TriggerIndex projectTriggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class,
				null);
		PairList<String, String> triggerDescriptions = projectTriggerIndex.getAllEntries();

		triggers = new TriggerCompiler(projectStorageSystem.getSchema(), specificationLoader,
				globalStorageSystem.getSchema()).compile(triggerDescriptions);
		triggersByName = new HashMap<>();
		triggersByDelta = new ListMap<>();
		for (BlockTrigger trigger : triggers) {
			triggersByName.put(trigger.getName(), trigger);
			for (String delta : trigger.getExpectedDeltaStoreNames()) {
				triggersByDelta.add(delta, trigger);
			}
		}
	}

	/**
	 * Schedules all periodic jobs for a given point in time. Does nothing if
	 * the triggers are not loaded.
	 * 
	 * @param seconds
	 *            Number of seconds since last periodic alignment, i.e. this is
	 *            a multiple of the period tick period length.
	 */
	public void schedulePeriodicJobs(long seconds) {
		// The trigger fields are transient, so they are null until loadTriggers runs, and again
		// after deserialization.
		if (triggers == null) {
			return;
		}

		// This flag is serialized with the state. Only the first call ever forces seconds to 0,
		// and since 0 % p == 0, every periodic trigger qualifies on that call.
		if (!periodicJobsScheduled) {
			periodicJobsScheduled = true;

			// this will make sure that we also get all periodic triggers that
			// are onlyschedulable "at a certain point in time"
			seconds = 0;
		}

		for (BlockTrigger trigger : triggers) {

			if (!trigger.isPeriodic()) {
				continue;
			}

			// The external request is consumed for every periodic trigger before the other checks.
			// A request for an exhausted or already queued trigger is therefore dropped, not kept
			// for later.
			boolean isExternallyScheduled = externallyScheduledTriggers.remove(trigger.getName());
			// This requires a non-zero period. For example, a period of 3600 matches seconds 0,
			// 3600, 7200 and so on.
			boolean isRegularlyScheduled = (seconds % trigger.getPeriodSeconds()) == 0;
			if (!(isExternallyScheduled || isRegularlyScheduled)
					|| nonScheduledTriggers.contains(trigger.getName())) {
				continue;
			}

			// External requests ignore assigned jobs, so an external run may overlap a running
			// one. Only already queued duplicates are suppressed.
			if (existsJob(trigger.getName(), null, !isExternallyScheduled)) {
				// One job for this plan has already been scheduled. Do not
				// schedule again. Note that we allow externally scheduling jobs
				// to execute multiple times in parallel. But redundant
				// requests that have not yet been scheduled should not be
				// scheduled twice.
				continue;
			}

			scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK, trigger.getName(), null,
					trigger.isRollbackRelevant()));
		}
	}

	/** Schedules a periodic trigger to be executed as soon as possible. */
	public void externallySchedulePeriodicTrigger(String triggerName) {
		externallyScheduledTriggers.add(triggerName);
	}

	/**
	 * Returns <code>true</code> if the given job already exists on any of the
	 * queues. The parameter <code>includeAssignedJobs</code> controls whether
	 * assigned jobs should be considered for the result.
	 */
	private boolean existsJob(String triggerName, CommitDescriptor commitDescriptor,
			boolean includeAssignedJobs) {
		if (includeAssignedJobs) {
			for (JobDescriptor job : globalState.getAssignedJobs(project)) {
				if (!job.getTriggerName().equals(triggerName)) {
					continue;
				}
				if (!job.getProjectName().equals(project)) {
					continue;
				}
				if (commitDescriptor != null && !commitDescriptor.equals(job.getSchedulingCommit())) {
					continue;
				}

				return true;
			}
		}

		for (JobDescriptor job : jobsToSchedule) {
			if (!job.getTriggerName().equals(triggerName)) {
				continue;
			}
			if (commitDescriptor != null && !commitDescriptor.equals(job.getSchedulingCommit())) {
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Enters a new {@link JobDescriptor} into the {@link #jobsToSchedule} list.
	 */
	public void scheduleJob(JobDescriptor job) {
		LOGGER.debug("Scheduled new job " + job);

		// The job is queued before the trigger lookup, so a compilation failure only skips
		// conflict and cost handling, not the scheduling itself.
		jobsToSchedule.add(job);

		try {
			ITrigger trigger = getTrigger(job);

			CommitDescriptor schedulingCommit = job.getSchedulingCommit();
			// The transitive write stores are checked against progress already recorded at this
			// commit. A conflict resets progress and queues a rollback behind this job.
			Optional<AnalysisProgressRecorder.ConflictInfo> conflictInfo = progressRecorder.getPotentialConflictInfo(
					schedulingCommit, trigger.getTransitiveWriteStores(),
					trigger instanceof PrivilegedTriggerBase);

			if (conflictInfo.isPresent()) {
				performRollback(conflictInfo.get(), job);
			}

			if (!isJobIgnoredForCost(job)) {
				workOpen.inc(getWorkCommit(schedulingCommit, trigger), trigger.getExpectedOverallCost());
			}
		} catch (TriggerCompilationException e) {
			LOGGER.error("Failed to update cost estimates!", e);
		}
	}

	/** Performs a rollback to the given commit. */
	private void performRollback(AnalysisProgressRecorder.ConflictInfo conflictInfo, JobDescriptor rollbackJob) {
		LOGGER.warn("Performing rollback from " + conflictInfo.getConflictCommit() + " to "
				+ rollbackJob.getSchedulingCommit() + " in project " + project
				+ " caused by job " + rollbackJob);

		progressRecorder.reset(rollbackJob.getSchedulingCommit());

		jobsToSchedule.add(
				new JobDescriptor(project, RollbackTrigger.class, rollbackJob.getSchedulingCommit(), true));
		// Live analysis is reached again only after both queues drain (see updateAnalysisState).
		analysisState = EAnalysisState.HISTORY_ANALYSIS;
	}

	/** Checks whether the give job is ignored for costs. */
	private boolean isJobIgnoredForCost(JobDescriptor job) throws TriggerCompilationException {
		// Jobs without a scheduling commit, and periodic jobs, never count toward progress.
		// scheduleJob and updateProgressForCompletedJob both use this check, so the open and done
		// counters stay paired.
		return job.getSchedulingCommit() == null || getTrigger(job).isPeriodic();
	}

	/** Returns <code>true</code> if jobs are scheduled. */
	public boolean hasSchedulableJobs() {
		return !jobsToSchedule.isEmpty();
	}

	/**
	 * Checks whether the given delta is not used by any currently scheduled
	 * jobs.
	 */
	public boolean isUnusedDelta(String deltaName) {
		for (JobDescriptor job : jobsToSchedule) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills the job queue with the currently pending jobs. This is used when
	 * handing off scheduling and thus jobs to another node.
	 */
	public void fillJobQueue(PairList<JobDescriptor, ITrigger> jobQueue)
			throws TriggerCompilationException {
		for (JobDescriptor job : jobsToSchedule) {
			jobQueue.add(job, getTrigger(job));
		}
	}

	/** Publishes the progress via the {@link AnalysisProgressIndex}. */
	public void publishProgress(AnalysisProgressIndex progressIndex,
			PerformanceIndexBase performanceIndex, Set<CommitDescriptor> commitsInProgress)
			throws StorageException {

		Set<CommitDescriptor> commitsInUse = new HashSet<>();
		if (commitsInProgress != null) {
			commitsInUse.addAll(commitsInProgress);
		}
		// A null scheduling commit may be added here; it matches no counter key.
		for (JobDescriptor job : jobsToSchedule) {
			commitsInUse.add(job.getSchedulingCommit());
		}

		// The keys are copied because entries are removed while iterating. The first dropped
		// commit moves the state from initial to history analysis, once.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			// this commit will not need further processing, so drop its
			// counters
			if (!commitsInUse.contains(commit)) {
				workOpen.remove(commit);
				workDone.remove(commit);

				if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
					performanceIndex.setStateChange(EAnalysisState.HISTORY_ANALYSIS);

					analysisState = EAnalysisState.HISTORY_ANALYSIS;
				}
			}
		}

		List<RevisionAnalysisProgress> progress = new ArrayList<>();
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			progress.add(new RevisionAnalysisProgress(commit, workDone.getValue(commit),
					workOpen.getValue(commit)));
		}

		progressIndex.setProgress(progress, progressRecorder.toStateString());

		updateAnalysisState(progressIndex, performanceIndex);
	}

	/**
	 * Updates the analysis status from history analysis to live analysis, and
	 * writes the status to the {@link PerformanceIndexBase} and
	 * {@link AnalysisProgressIndex}.
	 */
	private void updateAnalysisState(AnalysisProgressIndex progressIndex,
			PerformanceIndexBase performanceIndex) throws StorageException {

		// Switch from history analysis to live analysis if no unassigned jobs
		// and no assigned jobs exist
		if (analysisState == EAnalysisState.HISTORY_ANALYSIS) {
			// Only history analysis moves to live here; initial analysis must first pass through
			// history in publishProgress.
			if (jobsToSchedule.isEmpty() && globalState.getAssignedJobs(project).isEmpty()) {
				analysisState = EAnalysisState.LIVE_ANALYSIS;
				performanceIndex.setStateChange(EAnalysisState.LIVE_ANALYSIS);
			}
		}

		progressIndex.setAnalysisState(analysisState);
	}

	/**
	 * Extracts the next job available for assignment to a slot. This returns
	 * <code>null</code> if there are no more jobs.
	 * 
	 * @param rootStorageSystem
	 *            The root storage system. This is needed if we try to schedule
	 *            jobs with data on other storage systems.
	 * @param isDeleting
	 *            If the project is currently marked for deletion.
	 */
	public JobDescriptor extractNextAssignableJob(PartitionedStorageSystem rootStorageSystem,
			boolean isDeleting) throws TriggerCompilationException, StorageException {

		CommitDescriptorIndex commitDescriptorIndex = null;
		// The maintenance project and projects being deleted pass a null commit index to the
		// finder.
		if (!"##maintenance##".equals(project) && !isDeleting) {
			commitDescriptorIndex = new SchemaAwareStorageSystem(rootStorageSystem.getPartition(project))
					.openProjectIndex(CommitDescriptorIndex.class, null);
		}

		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(globalState.getAssignedJobs(project),
				jobsToSchedule, this, commitDescriptorIndex, isDeleting);
		JobDescriptor bestJob = jobFinder.findBestAssignableJob();

		if (bestJob == null) {
			return null;
		}

		// Written stores are recorded before the job leaves the queue. scheduleJob later uses them
		// to detect conflicts.
		progressRecorder.updateWrittenStores(bestJob.getSchedulingCommit(),
				getTrigger(bestJob).getWriteStores());

		// indexOf uses equals, so the first queued job equal to bestJob is removed.
		int index = jobsToSchedule.indexOf(bestJob);
		CCSMAssert.isTrue(index >= 0, "Did not find job in job queue!");
		return jobsToSchedule.remove(index);
	}

	/**
	 * Marks a periodic trigger as exhausted. If the job carries any scheduling
	 * hints, these will be scheduled.
	 */
	public void markAsExhausted(JobDescriptor job) {
		// Requires that the job's trigger name is present in triggersByName.
		ITrigger trigger = triggersByName.get(job.getTriggerName());
		if (!trigger.isPeriodic()) {
			return;
		}

		CommitDescriptor outputCommit = job.getOutputCommit();
		// An output on a "-ignored-" branch with hints schedules those hints instead of marking
		// the trigger exhausted.
		if (outputCommit instanceof RichCommitDescriptor
				&& outputCommit.getBranchName().startsWith("-ignored-")) {
			scheduleJobsFromHints(job, ((RichCommitDescriptor) outputCommit).getSchedulingHints());
		} else if (trigger.isRunToExhaustion()) {
			LOGGER.info("Marking trigger " + job.getTriggerName() + " as exhausted");
			nonScheduledTriggers.add(job.getTriggerName());
		}
	}

	/**
	 * Inserts information about a new delta. This will update the
	 * {@link ProjectSchedulerState}'s state and add matching jobs.
	 * 
	 * @param job
	 *            The job that produced the delta.
	 * 
	 * @param store
	 *            The delta store the delta was written to.
	 * 
	 * @param deltaId
	 *            The identifier of the new delta.
	 * 
	 * @param rootStorageSystem
	 *            Used to get the project's storage system
	 */
	public void insertNewDeltaFromJob(JobDescriptor job, String store, String deltaId,
			PartitionedStorageSystem rootStorageSystem)
			throws TriggerCompilationException, StorageException {

		// getCollection yields null when no trigger consumes this store.
		List<BlockTrigger> acceptingTriggers = triggersByDelta.getCollection(store);
		if (acceptingTriggers != null) {
			for (BlockTrigger trigger : acceptingTriggers) {
				assignDeltaToJob(job, trigger, store, deltaId);
			}
		}

		CommitDescriptor outputCommit = job.getOutputCommit();
		// Only parented outputs of periodic jobs are stored. Rollback-request outputs are stored,
		// but their hints are not scheduled here.
		if (getTrigger(job).isPeriodic() && outputCommit instanceof ParentedCommitDescriptor) {
			storeCommit((ParentedCommitDescriptor) outputCommit, rootStorageSystem);

			if (outputCommit instanceof RichCommitDescriptor
					&& !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
				scheduleJobsFromHints(job, ((RichCommitDescriptor) outputCommit).getSchedulingHints());
			}
		}
	}

	/** Stores the given commit. */
	/* package */void storeCommit(ParentedCommitDescriptor commit,
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(project))
						.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> existingCommits = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());

		// Binary search needs existingCommits sorted by the natural order of the commits; a
		// non-negative result means an equal commit is already stored.
		int index = Collections.binarySearch(existingCommits, commit);
		if (index >= 0) {
			// commit already stored
			return;
		}

		// binarySearch returned -(insertion point) - 1, so this recovers the insertion point. For
		// example, a result of -3 gives index 2, and the commit goes between existingCommits[1]
		// and existingCommits[2].
		index = -index - 1;

		// An older commit exists on the same branch, so it becomes the first parent if
		// adjustParent accepts it. This keeps the chain of first parents continuous.
		if (index > 0) {
			// Adjust the first parent if possible to allow for continuous parent mappings across
			// branches.
			commit = adjustParent(commit, existingCommits.get(index - 1));
		}
		commit = adjustMergeParents(commit, commitDescriptorIndex);

		commitDescriptorIndex.insertCommit(commit);

		// The commit that now follows the inserted one gets the inserted commit as its first
		// parent. This is where adjustParent allows it, so that chain also stays unbroken.
		if (index < existingCommits.size()) {
			commitDescriptorIndex.insertCommit(adjustParent(existingCommits.get(index), commit));
		}

		checkForMergeRollback(commit, commitDescriptorIndex);
	}

	/**
	 * Checks if we might have to rollback after upload of a commit. We have to
	 * do this if the commit follows its first parent within a small time
	 * distance and commits on other branches share that parent. In this case we
	 * rollback to the time before those other commits to be sure that all
	 * commits on the other branches are processed.
	 */
	private void checkForMergeRollback(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (commit.getFirstParentCommit() == null) {
			return;
		}

		// Only offsets from 10 to 100 inclusive are treated as a possible merge. For example, a
		// parent at 1000 and a commit at 1050 give 50, so the check runs; a commit at 1005 gives
		// 5, so it is skipped.
		long timestampOffset = commit.getTimestamp() - commit.getFirstParentCommit().getTimestamp();
		if (timestampOffset < PARENT_COMMIT_MERGE_MIN_OFFSET
				|| timestampOffset > PARENT_COMMIT_MERGE_MAX_OFFSET) {
			// no possible merge case
			return;
		}

		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(commit,
				commitDescriptorIndex);
		if (rollbackParents.isEmpty()) {
			return;
		}

		LOGGER.warn("Performing rollback caused by " + commit + " to " + rollbackParents
				+ " in project " + project + " caused by possible merge of external uploads.");

		// Each rollback target lies one unit before the other-branch commit, so that commit itself
		// is processed again. For example, a commit on branch b at 2000 yields b@1999.
		CommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
				CollectionUtils.map(rollbackParents,
						descriptor -> new CommitDescriptor(descriptor.getBranchName(),
								descriptor.getTimestamp() - 1)));

		jobsToSchedule.add(new JobDescriptor(project, RollbackTrigger.class, schedulingCommit, true));
	}

	/**
	 * Finds other commits which are on a different branch that originate from
	 * the same parent commit.
	 */
	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(
			ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// Every stored commit is scanned. Commits on the same branch as the given commit never
		// match.
		return CollectionUtils.filter(commitDescriptorIndex.getAllCommits(),
				descriptor -> !descriptor.getBranchName().equals(commit.getBranchName())
						&& descriptor.getParentCommits().contains(commit.getFirstParentCommit()));
	}

	/**
	 * Comparatively new branches are often merged onto ancient branches, so
	 * that the timestamp of the second parent is too old (often even older than
	 * the first parent commit). In this case, we try to extend the offset of
	 * the second parent by up to {@link #PARENT_COMMIT_MERGE_MAX_OFFSET} to
	 * ensure that the rollbacks cover all relevant commits.
	 */
	private static ParentedCommitDescriptor adjustMergeParents(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException, AssertionError {
		// With zero or one parent there is no merge parent to shift.
		if (commit.getParentCommits().size() <= 1) {
			return commit;
		}

		List<CommitDescriptor> newParents = new ArrayList<>();
		// The first parent is never shifted; only merge parents at positions 1 and up are.
		newParents.add(commit.getFirstParentCommit());

		for (int i = 1; i < commit.getParentCommits().size(); i++) {
			CommitDescriptor parentCommit = commit.getParentCommits().get(i);

			// The search window for a later merge parent is [parent + 10, min(commit - 1, parent +
			// 100)]. For example, with the parent at 1000 and the commit at 1050, the window is
			// 1010..1049.
			long minMergeTimestamp = parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MIN_OFFSET;
			long maxMergeTimestamp = Math.min(commit.getTimestamp() - 1,
					parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);

			// The window is empty when the commit is close to the parent. For example, with the
			// parent at 1000 and the commit at 1005, the upper bound is 1004, which is below 1010,
			// so the parent stays unchanged.
			if (maxMergeTimestamp < minMergeTimestamp) {
				newParents.add(parentCommit);
			} else {
				// The query bounds lie one unit outside the window on each side. Only commits on
				// the parent's own branch are considered.
				List<CommitDescriptor> potentialNewParents = commitDescriptorIndex.getAllCommitsBetween(
						new CommitDescriptor(parentCommit.getBranchName(), minMergeTimestamp - 1),
						new CommitDescriptor(parentCommit.getBranchName(), maxMergeTimestamp + 1));
				if (potentialNewParents.isEmpty()) {
					newParents.add(parentCommit);
				} else {
					// The latest commit in the window, by natural order, replaces the old parent.
					newParents.add(Collections.max(potentialNewParents));
				}
			}
		}

		return new ParentedCommitDescriptor(commit, newParents);
	}

	/**
	 * Adjusts the first parent of the given commit to the given parent. If the
	 * current parent is on a different branch or is not older than the
	 * potential parent, we do not adjust anything.
	 */
	private static ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor adjustee,
			ParentedCommitDescriptor potentialParent) {
		CommitDescriptor currentParent = adjustee.getFirstParentCommit();

		if (currentParent != null) {
			// The adjustee is kept unless its current first parent is on the potential parent's
			// branch and strictly older than it.
			if (!currentParent.getBranchName().equals(potentialParent.getBranchName())
					|| currentParent.getTimestamp() >= potentialParent.getTimestamp()) {
				// The former parent must be older than the new parent
				return adjustee;
			}
		}

		List<CommitDescriptor> newParents = new ArrayList<>();
		newParents.add(potentialParent);

		// Merge parents after the first are kept. When there was no first parent, the new list
		// holds only the potential parent.
		if (currentParent != null) {
			newParents.addAll(adjustee.getParentCommits().subList(1, adjustee.getParentCommits().size()));
		}

		return new ParentedCommitDescriptor(adjustee, newParents);
	}

	/**
	 * Schedules jobs from available {@link RichCommitDescriptor} hints using
	 * the trigger of the given periodic job, if they have not already been
	 * scheduled.
	 */
	private void scheduleJobsFromHints(JobDescriptor job, List<CommitDescriptor> schedulingHints) {
		for (CommitDescriptor schedulingHint : schedulingHints) {
			if (existsJob(job.getTriggerName(), schedulingHint, true)) {
				continue;
			}
			scheduleJob(new JobDescriptor(project, job.getTriggerType(), job.getTriggerName(),
					schedulingHint, job.isRollbackRelevant()));
		}
	}

	/**
	 * Assigns a delta to a job that needs it. The method looks for an existing
	 * job that can be extended by the delta and adds a new one if no existing
	 * job is found.
	 * 
	 * @param job
	 *            The job that produced the delta. This defines the tentative
	 *            commit descriptor for the new processing job.
	 */
	private void assignDeltaToJob(JobDescriptor job, BlockTrigger trigger, String store, String deltaId) {
		// The first job with the same trigger and commit is extended. A non-merging trigger
		// accepts one delta per store per job, so a second delta spawns a new job.
		for (JobDescriptor existingJob : jobsToSchedule) {

			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
			if (!triggerMatches) {
				continue;
			}

			// This is checked only once a job with a matching trigger is found. The check after
			// the loop covers the path that creates a new job.
			CCSMAssert.isNotNull(job.getOutputCommit(), "Executed job should always have valid commit!");
			if (!job.getOutputCommit().equals(existingJob.getSchedulingCommit())) {
				// do not extend jobs with different commits
				continue;
			}

			if (!trigger.isMergeInputDeltas() && !existingJob.getInputDeltaNamesForStore(store).isEmpty()) {
				// we may not add new deltas for this store if the given
				// trigger is not merging deltas
				continue;
			}

			// if we get until here, extending the existing jobs is fine
			existingJob.addInputDeltaName(store, deltaId);
			return;
		}

		CCSMAssert.isFalse(job.getOutputCommit() == null,
				"May not spawn jobs from an invalid commit. Job: " + job);

		List<CommitDescriptor> parents = Collections.emptyList();
		if (job.getOutputCommit() instanceof ParentedCommitDescriptor) {
			parents = ((ParentedCommitDescriptor) job.getOutputCommit()).getParentCommits();
		}
		// The new scheduling commit carries the output commit's parents, or no parents if it has
		// none.
		CommitDescriptor schedulingCommit = new ParentedCommitDescriptor(job.getOutputCommit(),
				parents);

		// we only get here if no existing job can be continued
		JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK, trigger.getName(),
				schedulingCommit, job.isRollbackRelevant());
		newJob.addInputDeltaName(store, deltaId);
		scheduleJob(newJob);
	}

	/**
	 * Completes an executed job. This involves updating the progress indicator
	 * and performing the trigger's post scheduler action.
	 */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex,
			PartitionedStorageSystem rootStorageSystem, SpecificationLoader specificationLoader)
			throws TriggerCompilationException, StorageException {

		// A rollback request skips progress accounting and the post-trigger action.
		if (job.getOutputCommit() instanceof RollbackRequestedCommitDescriptor) {
			performRequestedRollback(job);
			return;
		}

		ITrigger trigger = getTrigger(job);
		updateProgressForCompletedJob(job, trigger);

		// Post-revision triggers follow only periodic jobs that wrote at least one delta.
		if (trigger.isPeriodic() && job.getOutputCommit() != null
				&& !job.getOutputDeltaNames().isEmpty()) {
			schedulePostRevisionTriggers(analysisState, job.getOutputCommit());
		}

		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE:
			// nothing to do
			break;

		case DISCARD_PENDING_FUTURE_JOBS:
			discardScheduledJobs(deltaIndex, job.getOutputCommit());
			// Seconds 0 lets every periodic trigger qualify again, unless it is exhausted or
			// already queued.
			schedulePeriodicJobs(0);
			break;

		case DELETE_PROJECT:
			// A null preserve commit discards every queued job, privileged ones included.
			discardScheduledJobs(deltaIndex, null);
			break;

		case REANALYZE_PROJECT:
			performReanalysis(deltaIndex, rootStorageSystem, specificationLoader);
			break;

		default:
			CCSMAssert.fail("Unknown action: " + trigger.getPostTriggerSchedulerAction());
			break;
		}

	}

	/**
	 * Performs a rollback as requested by the job. If present, the part of the
	 * analysis state from the scheduling hints is reset.
	 */
	private void performRequestedRollback(JobDescriptor job) {
		LOGGER.warn("Performing rollback on request of trigger " + job.getTriggerName() + " to "
				+ job.getOutputCommit() + " in project " + project);

		// This relies on the output commit being a RichCommitDescriptor.
		for (CommitDescriptor commit: ((RichCommitDescriptor) job.getOutputCommit()).getSchedulingHints()) {
			progressRecorder.reset(commit);
		}

		jobsToSchedule.add(new JobDescriptor(project, RollbackTrigger.class, job.getOutputCommit(), true));
		analysisState = EAnalysisState.HISTORY_ANALYSIS;
	}

	/** Reruns the complete analysis of the projects. */
	private void performReanalysis(DeltaIndex deltaIndex, PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader) throws StorageException, TriggerCompilationException {
		// Jobs are discarded before the recorder is replaced, so their deltas are removed while
		// the old state still applies.
		discardScheduledJobs(deltaIndex, null);
		progressRecorder = new AnalysisProgressRecorder();

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(project));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		ProjectInfo oldProjectInfo = projectIndex.getValue(project);
		// The project entry is removed before re-creation and restored only if re-creation fails.
		projectIndex.removeValue(project);

		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		projectConfiguration.setEmbeddedProfile(null);
		try {
			new ProjectCreator(rootStorageSystem, specificationLoader)
					.createProject(projectConfiguration, false);
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project " + projectConfiguration.getName(), e);

			// restore old project info
			projectIndex.setValue(project, oldProjectInfo);
		}

		// re-load triggers before re-scheduling jobs
		projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(project));
		// The triggers must be reloaded before schedulePeriodicJobs, which does nothing without
		// them.
		loadTriggers(projectStorageSystem, specificationLoader,
				IndexUtils.getGlobalPartition(rootStorageSystem));

		analysisState = EAnalysisState.INITIAL_ANALYSIS;
		PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(project,
				rootStorageSystem);
		performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);

		// Clearing this lets triggers that were exhausted run again after reanalysis.
		nonScheduledTriggers.clear();
		schedulePeriodicJobs(0);
	}

	/**
	 * Returns the commit the cost of a job is booked on: the scheduling commit shifted by the trigger's write offset.
	 * For example, a scheduling commit at t=500 with offset 2 counts under t=502.
	 */
	private static CommitDescriptor getWorkCommit(CommitDescriptor schedulingCommit, ITrigger trigger) {
		if (trigger.getWriteCommitTimestampOffset() == 0) {
			return schedulingCommit;
		}
		return new CommitDescriptor(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp() + trigger.getWriteCommitTimestampOffset());
	}

	/** Updates the percentage of the finished work after a job has completed. */
	private void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger)
			throws TriggerCompilationException {
		// The counters use the commit shifted by the trigger's write offset, as in scheduleJob.
		if (!isJobIgnoredForCost(job)) {
			CommitDescriptor workCommit = getWorkCommit(job.getSchedulingCommit(), trigger);
			workDone.inc(workCommit, trigger.getExpectedCost().getCost());
			workOpen.inc(workCommit, -trigger.getExpectedOverallCost());
		}
		progressRecorder.discardUnusedTimestamps(globalState.getAssignedJobs(project), jobsToSchedule);
	}

	/**
	 * Schedules post revision triggers. These are all
	 * {@link PrivilegedTriggerBase}s which are registered for a post revision
	 * analysis in a given {@link EAnalysisState}.
	 */
	private void schedulePostRevisionTriggers(EAnalysisState currentState, CommitDescriptor commit) {
		for (Class<? extends PrivilegedTriggerBase> triggerClass : PostRevisionAnalysisTriggerRegistry
				.getInstance().getTriggers(currentState)) {
			scheduleJob(new JobDescriptor(project, triggerClass, commit));
		}
	}

	/**
	 * Discards the scheduled jobs and associated deltas that are queued for the
	 * project, except those preserved with respect to the given commit.
	 */
	private void discardScheduledJobs(DeltaIndex deltaIndex, CommitDescriptor preserveCommit)
			throws StorageException {

		List<JobDescriptor> jobsToPreserve = new ArrayList<>();
		Set<String> discardDeltaNames = new HashSet<>();
		Set<String> preserveDeltaNames = new HashSet<>();

		// Progress is reset at each branch limit. A null preserve commit gives an empty map, so
		// nothing is reset.
		Map<String, Long> timestampForBranch = buildTimestampForBranchMap(preserveCommit);
		for (Map.Entry<String, Long> entry : timestampForBranch.entrySet()) {
			progressRecorder.reset(new CommitDescriptor(entry.getKey(), entry.getValue()));
		}

		for (JobDescriptor job : jobsToSchedule) {
			boolean preserveJob = false;

			// A job is kept if it is privileged, has no commit, or has a timestamp at or below its
			// branch's limit. Branches without a limit keep everything. For example, with the
			// limit main@100, main@100 stays and main@101 is dropped.
			if (preserveCommit != null) {
				preserveJob = job.getTriggerType() == ETriggerType.PRIVILEGED
						|| job.getSchedulingCommit() == null
						|| job.getSchedulingCommit().getTimestamp() <= timestampForBranch
								.getOrDefault(job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
			}

			if (preserveJob) {
				jobsToPreserve.add(job);
				preserveDeltaNames.addAll(job.getInputDeltaNames());
			} else {
				discardDeltaNames.addAll(job.getInputDeltaNames());
			}
		}

		jobsToSchedule.clear();
		jobsToSchedule.addAll(jobsToPreserve);

		// make sure we keep all deltas required by to-be-preserved jobs (can
		// happen when a job can write to multiple branches)
		discardDeltaNames.removeAll(preserveDeltaNames);

		deltaIndex.removeValues(new ArrayList<>(discardDeltaNames));
	}

	/**
	 * Builds map from branch name to time stamp which defines which jobs to
	 * scheduled for that branch.
	 */
	private static Map<String, Long> buildTimestampForBranchMap(CommitDescriptor preserveCommit) {
		Map<String, Long> timestampForBranch = new HashMap<>();

		if (preserveCommit != null) {
			timestampForBranch.put(preserveCommit.getBranchName(), preserveCommit.getTimestamp());

			if (preserveCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor commit : ((RichCommitDescriptor) preserveCommit)
						.getSchedulingHints()) {
					// putIfAbsent lets the preserve commit's own branch limit win; among hints on
					// one branch, the first one wins.
					timestampForBranch.putIfAbsent(commit.getBranchName(), commit.getTimestamp());
				}
			}
		}

		return timestampForBranch;
	}

	/** Returns the name of the project. */
	public String getProject() {
		return project;
	}

}
