package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** State of the {@link Scheduler}. */
public class SchedulerState extends ProcessStatusBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(SchedulerState.class);

	/** Active jobs. */
	private final Map<String, JobDescriptor> assignedJobs = new HashMap<String, JobDescriptor>();

	/** Job queues per project. */
	private final Map<String, ProjectSchedulerState> projectStates = new HashMap<String, ProjectSchedulerState>();
	/**
	 * Index to determine which project job queue is checked first when looking
	 * for new work. This allows simple round robin scheduling between projects.
	 */
	private transient int projectSchedulingIndex = 0;

	/** Drops all assigned jobs and project states, as in a newly created state. */
	public void clear() {
		assignedJobs.clear();
		projectStates.clear();
		projectSchedulingIndex = 0;
	}

	/** Returns the state of the given project. Creates a new one if necessary. */
	public ProjectSchedulerState getOrCreateProjectState(String project,
			PartitionedStorageSystem storageSystem) throws StorageException {
		// The performance index is opened only the first time a project is seen; later calls
		// return the cached state, so a project never has two states.
		ProjectSchedulerState state = projectStates.get(project);
		if (state == null) {
			PerformanceIndexBase performanceIndex = IndexUtils
					.openPerformanceIndex(project, storageSystem);
			state = new ProjectSchedulerState(project, this, performanceIndex);
			projectStates.put(project, state);
		}
		return state;
	}

	/** Schedules all periodic jobs. */
	public void schedulePeriodicJobs(long seconds) {
		// Every project state is asked, paused or not; only schedulePeriodicJobs of each state
		// decides what is due after the given seconds.
		for (ProjectSchedulerState projectState : projectStates.values()) {
			projectState.schedulePeriodicJobs(seconds);
		}
	}

	/**
	 * Returns whether the scheduler state has any jobs left. Note that white-
	 * listing or other limitations are not taken into account.
	 */
	public boolean hasSchedulableJobs() {
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (projectState.hasSchedulableJobs()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the given delta is not used by any job. */
	public boolean isUnusedDelta(String deltaName) {
		// A delta counts as used if a running job reads it or any project's queue still refers to
		// it; both must be checked before the delta may be dropped.
		for (JobDescriptor job : assignedJobs.values()) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}

		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (!projectState.isUnusedDelta(deltaName)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the current job queue (with triggers). The supplied set of
	 * projects are unpaused, i.e. we are allowed to return jobs only from those
	 * projects (unless this is a maintenance job)
	 */
	public PairList<JobDescriptor, ITrigger> getJobQueue(
			Set<String> liveProjects) throws TriggerCompilationException {
		PairList<JobDescriptor, ITrigger> jobQueue = new PairList<JobDescriptor, ITrigger>();
		for (Map.Entry<String, ProjectSchedulerState> entry : projectStates
				.entrySet()) {
			String projectId = entry.getKey();
			// Maintenance jobs are listed even though "##maintenance##" is never among the live
			// projects.
			if (liveProjects.contains(projectId)
					|| "##maintenance##".equals(projectId)) {
				entry.getValue().fillJobQueue(jobQueue);
			}
		}
		return jobQueue;
	}

	/**
	 * Publishes the current projects progress. The supplied set of projects are
	 * unpaused, i.e. we are allowed to return jobs only from those projects.
	 */
	public void publishProgress(PartitionedStorageSystem storageSystem,
			Set<String> liveProjects) throws StorageException {
		SetMap<String, CommitDescriptor> commitsInProgressByProject = new SetMap<String, CommitDescriptor>();
		for (JobDescriptor job : assignedJobs.values()) {
			// Jobs without a scheduling commit do not mark any commit as in progress.
			if (job.getSchedulingCommit() != null) {
				commitsInProgressByProject.add(job.getProjectName(),
						job.getSchedulingCommit());
			}
		}

		for (Map.Entry<String, ProjectSchedulerState> entry : projectStates
				.entrySet()) {
			String projectId = entry.getKey();
			// Paused projects keep their last published progress; their indexes are not even
			// opened.
			if (!liveProjects.contains(projectId)) {
				continue;
			}

			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					storageSystem.getPartition(projectId));
			AnalysisProgressIndex progressIndex = projectStorageSystem
					.openProjectIndex(AnalysisProgressIndex.class, null);
			ProjectPerformanceIndex performanceIndex = projectStorageSystem
					.openProjectIndex(ProjectPerformanceIndex.class, null);
			Set<CommitDescriptor> commitsInProgress = commitsInProgressByProject
					.getCollection(projectId);
			entry.getValue().publishProgress(progressIndex, performanceIndex,
					commitsInProgress);
		}
	}

	/** Returns whether the worker with the given ID is busy. */
	public boolean isWorkerAssigned(String workerId) {
		return getAssignedJob(workerId) != null;
	}

	/** Returns the job assigned to the given worker. */
	public JobDescriptor getAssignedJob(String workerId) {
		return assignedJobs.get(workerId);
	}

	/**
	 * Reclaim an orphaned job from a worker that has run into an error. The job
	 * will only be scheduled again if it belongs to a project that has not been
	 * paused or is a delete/reanalyze project job.
	 * 
	 * @return whether a job was reclaimed
	 */
	public boolean reclaimOrphanedJob(String workerId, Set<String> liveProjects) {
		// The job is removed before the check, so the worker counts as free even when the job is
		// dropped. A job of a paused project is discarded unless it deletes or reanalyzes the
		// project.
		JobDescriptor orphanedJob = assignedJobs.remove(workerId);
		if (orphanedJob != null
				&& (liveProjects.contains(orphanedJob.getProjectName()) || isDeleteOrReanalyze(orphanedJob))) {
			projectStates.get(orphanedJob.getProjectName()).scheduleJob(
					orphanedJob);
			return true;
		}
		return false;
	}

	/** Returns whether the given job is a delete or reanalyze trigger. */
	private static boolean isDeleteOrReanalyze(JobDescriptor job) {
		String triggerName = job.getTriggerName();
		// Triggers are matched by fully qualified class name, so renaming or moving either trigger
		// class changes this check.
		return triggerName.equals(DeleteProjectTrigger.class.getName())
				|| triggerName.equals(ReanalyzeProjectTrigger.class.getName());
	}

	/**
	 * Assigns new jobs to all {@link Worker}s that currently have no job
	 * assigned to them.
	 * 
	 * This method is the most important scheduling logic. In addition to simply
	 * assigning jobs, it also takes into account white listing semantics.
	 * 
	 * @throws TriggerCompilationException
	 */
	public void assignJobs(List<String> freeWorkers, WorkerIndex workerIndex,
			ProjectIndex projectInfo,
			PartitionedStorageSystem rootStorageSystem)
			throws StorageException, TriggerCompilationException {
		logJobQueue(projectInfo);
		// The list is a snapshot of the map's values, and the round-robin index is taken modulo
		// its size. Because the index is transient it restarts at 0 after deserialization.
		List<ProjectSchedulerState> projectStatesList = new ArrayList<ProjectSchedulerState>(
				projectStates.values());
		// Returning here also avoids the modulo by zero below.
		if (projectStatesList.isEmpty()) {
			// there are no triggers to assign
			return;
		}

		Set<String> liveProjects = Scheduler.determineLiveProjects(projectInfo);
		while (!freeWorkers.isEmpty()) {
			JobDescriptor nextJob = null;
			// Search through all project job queues before giving up
			// (important in case some projects are whitelisted while
			// others aren't.
			nextLoop: for (int i = 0; i < projectStatesList.size(); ++i) {
				// The index is advanced before use, so the search starts after the project that
				// got the last job. With three projects and index 2 the order is 0, 1, 2, which
				// lets projects take turns instead of the first one draining its queue.
				projectSchedulingIndex = (projectSchedulingIndex + 1)
						% projectStatesList.size();
				ProjectSchedulerState projectState = projectStatesList
						.get(projectSchedulingIndex);
				// The flag is true for projects outside the live set; the project state decides
				// what, if anything, it still hands out then.
				nextJob = projectState.extractNextAssignableJob(
						rootStorageSystem,
						!liveProjects.contains(projectState.getProject()));
				if (nextJob != null) {
					break nextLoop;
				}
			}
			// A full pass over all projects found nothing, so the remaining free workers stay
			// idle.
			if (nextJob == null) {
				// No more jobs to assign.
				return;
			}
			// The caller's list is modified: assigned workers are taken from its front.
			String workerId = freeWorkers.remove(0);
			assignedJobs.put(workerId, nextJob);
			workerIndex.updateAssignedJob(workerId, nextJob);
			LOGGER.debug("Assigned job " + nextJob + " to worker " + workerId);
			// The worker is woken only after the assignment is stored in both this state and the
			// worker index, so it finds its job when it checks.
			Worker.interruptWaitingWorkerThread(workerId);
		}
	}

	/** Logs the current job queue for debugging purposes. */
	private void logJobQueue(ProjectIndex projectInfo)
			throws TriggerCompilationException, StorageException {
		// Building the queue compiles triggers, so the work is skipped unless debug output is
		// enabled.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		LOGGER.debug("Current job queue:");
		Set<String> liveProjects = Scheduler.determineLiveProjects(projectInfo);
		PairList<JobDescriptor, ITrigger> jobQueue = getJobQueue(liveProjects);
		for (int i = 0; i < jobQueue.size(); ++i) {
			LOGGER.debug("  -> " + jobQueue.getFirst(i));
		}
	}

	/** Returns list of currently busy workers. */
	public List<String> getBusyWorkers() {
		// A copy is returned, so callers cannot change the assigned jobs through it.
		return new ArrayList<String>(assignedJobs.keySet());
	}

	/**
	 * Completes the current job of the given worker. The job is removed from
	 * the assigned jobs and returned.
	 */
	public JobDescriptor completeJob(String workerId) {
		return assignedJobs.remove(workerId);
	}

	/**
	 * Returns all jobs assigned to the given project.
	 */
	public List<JobDescriptor> getAssignedJobs(String project) {
		List<JobDescriptor> jobs = new ArrayList<JobDescriptor>();
		for (JobDescriptor job : assignedJobs.values()) {
			if (project.equals(job.getProjectName())) {
				jobs.add(job);
			}
		}
		return jobs;
	}

	/**
	 * Marks all jobs associated with the given job as exhausted.
	 */
	public void markAsExhausted(JobDescriptor job) {
		projectStates.get(job.getProjectName()).markAsExhausted(job);
	}

	/**
	 * Inserts a new delta from the given job. All required jobs are
	 * automatically scheduled.
	 */
	public void insertNewDeltaFromJob(JobDescriptor job, String store,
			String deltaId, PartitionedStorageSystem rootStorageSystem) {

		// Every Throwable is caught, so a failed insert never reaches the caller. It only shows up
		// in the log and the worker log.
		try {
			projectStates.get(job.getProjectName()).insertNewDeltaFromJob(job,
					store, deltaId, rootStorageSystem);
		} catch (Throwable t) {
			String message = "Fatal error inserting new delta from job " + job
					+ ": " + t.toString() + "\n" + StringUtils.obtainStackTrace(t);
			LOGGER.fatal(message, t);

			/*
			 * ensure that the problem will be visible in the web frontend
			 * ("unknown worker")
			 */
			logExceptionInWorkerLog(job, rootStorageSystem, t, message);
		}
	}

	/** Writes an exception to the worker logs in the global index. */
	private static void logExceptionInWorkerLog(JobDescriptor job,
			PartitionedStorageSystem rootStorageSystem, Throwable t,
			String message) {
		try {
			LoggingEventTransport loggingEvent = new LoggingEventTransport(
					job.getTriggerName(), message, t, ELogLevel.FATAL, 0);
			long now = System.currentTimeMillis();
			DetailedWorkerLog detailedLog = new DetailedWorkerLog(now,
					Collections.singletonList(loggingEvent),
					new EnumMap<>(EInstanceState.class), null);
			// The worker name "unknown" is what makes this entry visible in the web frontend as
			// described above.
			ShortWorkerLog shortWorkerLog = new ShortWorkerLog("unknown",
					job.getProjectName(), job.getTriggerName(), now, now, 0, 1,
					0, job.getOutputCommit(), 0);
			WorkerLogIndex workerLogIndex = IndexUtils.getGlobalPartition(
					rootStorageSystem).openGlobalIndex(WorkerLogIndex.class,
					null);
			workerLogIndex.insertWorkerLog(shortWorkerLog, detailedLog);
		} catch (StorageException e) {
			LOGGER.fatal("Error writing worker log ", e);
		}
	}

	/**
	 * Integrates a set of jobs that has been externally enqueued by scheduling
	 * each of them in the state of its project.
	 */
	public void integrateExternalJobs(List<JobDescriptor> externalJobs,
			PartitionedStorageSystem storageSystem) throws StorageException {
		for (JobDescriptor job : externalJobs) {
			getOrCreateProjectState(job.getProjectName(), storageSystem)
					.scheduleJob(job);
		}
	}

	/**
	 * Removes project states, when we do not have any jobs in the queue anymore
	 * and the project is no longer in the list of current projects. This
	 * prevents us from keeping state for projects that are no longer analyzed.
	 */
	public void removeUnusedProjectStates(List<String> existingProjects) {
		// A project state is kept if its project still exists, a worker is running one of its
		// jobs, it has schedulable jobs, or it is the maintenance state.
		Set<String> projects = new HashSet<String>(existingProjects);

		for (JobDescriptor assigned : assignedJobs.values()) {
			if (assigned != null) {
				projects.add(assigned.getProjectName());
			}
		}

		List<String> toDelete = new ArrayList<String>();
		for (Map.Entry<String, ProjectSchedulerState> entry : projectStates.entrySet()) {
			if (projects.contains(entry.getKey())
					|| entry.getValue().hasSchedulableJobs()
					|| "##maintenance##".equals(entry.getKey())) {
				continue;
			}
			toDelete.add(entry.getKey());
			LOGGER.info("Removing project scheduler state for project "
					+ entry.getKey());
		}

		// Removal happens after the loop because removing entries while iterating the entry set
		// would throw a ConcurrentModificationException.
		projectStates.keySet().removeAll(toDelete);
	}

	/**
	 * Completes the given job and instantiates any dependent jobs. This may
	 * also update the {@link DeltaIndex}.
	 */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex,
			PartitionedStorageSystem rootStorageSystem,
			SpecificationLoader specificationLoader)
			throws TriggerCompilationException, StorageException {
		// The state is created if missing, so completing a job of a removed project recreates its
		// state.
		getOrCreateProjectState(job.getProjectName(), rootStorageSystem)
				.completeJob(job, deltaIndex, rootStorageSystem,
						specificationLoader);
	}

	/**
	 * Schedules the given maintenance jobs (the project name of all
	 * {@link JobDescriptor}s must be "##maintenance##").
	 */
	public void scheduleMaintenanceJobs(List<JobDescriptor> jobs,
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		ProjectSchedulerState projectState = getOrCreateProjectState(
				"##maintenance##", rootStorageSystem);
		for (JobDescriptor job : jobs) {
			// The check runs per job, so jobs before the first one that fails are already
			// scheduled.
			CCSMAssert
					.isTrue("##maintenance##".equals(job.getProjectName()),
							"May only schedule maintenance jobs this way!");
			projectState.scheduleJob(job);
		}
	}

	/**
	 * Schedules an externally started trigger. The given list contains tuples
	 * of project IDs and trigger names.
	 */
	public void scheduleExternallyStartedTriggers(
			PairList<String, String> externallyStartedTriggers, PartitionedStorageSystem rootStorageSystem) throws StorageException {
		for (int i = 0; i < externallyStartedTriggers.size(); ++i) {
			getOrCreateProjectState(externallyStartedTriggers.getFirst(i), rootStorageSystem).externallySchedulePeriodicTrigger(
					externallyStartedTriggers.getSecond(i));
			
		}
	}

}
