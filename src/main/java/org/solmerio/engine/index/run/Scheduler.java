package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * The central scheduler determines which jobs should be run by a worker and
 * assigns them accordingly. Jobs are only assigned while a valid license
 * exists.
 */
public class Scheduler extends IndexRunnableBase {

	/** Name of the maintenance project. */
	public static final String MAINTENANCE_PROJECT_NAME = "##maintenance##";

	/**
	 * Prefix of ignored branches, all branches whose name starts with this
	 * prefix are ignored by the indexer
	 */
	public static final String IGNORED_BRANCHES_PREFIX = "-ignored-";

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class);

	/** Number of milli seconds to check for */
	private static final int ASSIGNMENT_CHECK_MILLI_SECONDS = 1000 / 10;

	/** Thread to notify for work assignment */
	private static WorkAssignmentThread workAssignmentThread;

	/**
	 * State of scheduler, keeps information about all jobs, hence protected by
	 * synchronization
	 */
	SchedulerState state = new SchedulerState();

	/** Lock that prevents a shutdown while scheduling is in progress */
	final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/** Thread that assigns jobs to free workers */
	final class WorkAssignmentThread extends Thread {

		/** Create thread */
		public WorkAssignmentThread() {
			setName("Scheduler WorkAssignmentThread");
			setDaemon(true);
		}

		/**
		 * Initial delay before a failed job is retried (in seconds). This
		 * time will be doubled with each successive retry.
		 */
		private static final int INITIAL_RESCHEDULE_DELAY = 10;

		/**
		 * Maximum delay before a failed job is retried (in seconds).
		 */
		private static final int MAX_RESCHEDULE_DELAY = 60 * 60;

		/** {@inheritDoc} */
		@Override
		public void run() {
			clearLeftoverWorkerEntries();
			while (true) {
				waitForValidLicense();
				try {
					// The whole busy phase holds the state monitor, so the periodic-trigger thread
					// and noNonperiodicJobsScheduled never see a half-updated state; forceRestart
					// clears the state in place, so the monitor stays the same object.
					synchronized (state) {
						state.beginBusyPhase();
						performScheduling();
						state.beginWaitingPhase();
					}
				} catch (StorageException e) {
					LOGGER.error("Lost connection to store: " + e.getMessage(), e);
					// A store failure is retried after a pause, while any other throwable ends
					// this thread for good, leaving no scheduling until restart.
					errorSleep();
				} catch (Throwable t) {
					LOGGER.fatal("Had critical exception in scheduler: " + t.getMessage(), t);
					LOGGER.fatal("Stopping scheduler!");
					return;
				}

				// Waits at most ASSIGNMENT_CHECK_MILLI_SECONDS (100 ms), so scheduling runs about
				// ten times per second even without a notify.
				waitForNotifyFromScheduler();
			}

		}

		/**
		 * Waits until notified via {@link #notifyWorkAssignmentThread()} or a
		 * timeout occurs
		 */
		private void waitForNotifyFromScheduler() {
			try {
				synchronized (this) {
					this.wait(ASSIGNMENT_CHECK_MILLI_SECONDS);
				}
			} catch (InterruptedException e) {
				// OK
			}
		}

		/**
		 * Clear worker table in worker store: This finds all jobs currently
		 * registered as busy and all active workers. Jobs whose results are
		 * already available are completed, all others are reclaimed as
		 * orphaned jobs.
		 */
		private void clearLeftoverWorkerEntries() {
			try {
				// The union covers workers still listed in the store and workers the loaded state
				// thinks are busy, so a job is handled even if its worker entry has vanished.
				Set<String> workerIds = new HashSet<>(workerIndex.listWorkers().extractFirstList());
				workerIds.addAll(state.getBusyWorkers());
				for (String workerId : workerIds) {
					JobDescriptor job = state.getAssignedJob(workerId);
					JobDescriptor previousJob = workerIndex.getPreviousJob(workerId);
					// The entry is deleted before the job check, so every leftover worker must
					// register again before it gets work.
					workerIndex.deleteEntry(workerId);
					if (job == null) {
						continue;
					}
					// A previous job with the same input means the worker already finished it; its
					// deltas are inserted and the job completed instead of run again.
					if (previousJob != null && previousJob.hasSameInput(job)) {
						insertNewDeltasFromJob(previousJob);
						state.completeJob(workerId);
					} else {
						state.reclaimOrphanedJob(workerId, determineLiveProjects(projectIndex));
					}
				}
			} catch (StorageException e) {
				LOGGER.fatal("Clean up of worker entries failed: " + e.getMessage(), e);
			}
		}

		/** Waits until a valid license exists */
		private void waitForValidLicense() {
			boolean loggedMissingLicense = false;
			LicenseManager licenseManager = LicenseManager.getInstance();
			// The license is read twice per loop pass, so a null first read never reaches isValid.
			while (licenseManager.getLicense() == null || !licenseManager.getLicense().isValid()) {
				// The error is logged once per wait, not on every retry.
				if (!loggedMissingLicense) {
					LOGGER.error("No valid license. No analyses will be executed anymore.");
					loggedMissingLicense = true;
				}
				errorSleep();
			}
		}

		/**
		 * The main scheduling method. Will look for completed jobs, assign new
		 * jobs, and save all relevant state.
		 */
		/* package */void performScheduling() throws StorageException, TriggerCompilationException {
			// When shutdown has begun no scheduling happens; the matching exit is only in the
			// finally below, so the region is never left open.
			if (!shutdownLock.enterNoShutdownRegion()) {
				return;
			}

			try {
				// Commands run first, so a forced restart or trigger reload applies to the rest of
				// this pass.
				executeSchedulerCommand();
				scheduleExternallyStartedTriggers();

				// Completed jobs are collected before free workers are found, so a worker that
				// just delivered a result can be assigned again in the same pass.
				collectCompletedJobs();
				state.integrateExternalJobs(workerIndex.extractExternalJobs(), storageSystem);
				// Drops state of projects no longer in the project index before assigning, so no
				// job is given out for a removed project.
				state.removeUnusedProjectStates(projectIndex.getAllKeys());
				state.assignJobs(findFreeWorkers(), workerIndex, projectIndex, storageSystem);
				// Persisting last keeps the stored timestamp fresh; loadState treats a timestamp
				// newer than 500 ms as another running scheduler.
				refreshAndPersistState();
			} finally {
				shutdownLock.exitNoShutdownRegion();
			}
		}

		/**
		 * Refresh scheduler timestamp in store and save state (to make it
		 * visible)
		 */
		private void refreshAndPersistState() throws StorageException, TriggerCompilationException {
			state.updateLastRefreshed();
			workerIndex.persistSchedulerState(state);
			Set<String> liveProjects = determineLiveProjects(projectIndex);
			SchedulerStatusSummary summary = new SchedulerStatusSummary(state, liveProjects);

			workerIndex.updateSchedulerStatusSummary(summary);

			workerIndex.publishJobQueue(new ArrayList<JobDescriptor>(
					state.getJobQueue(liveProjects).extractFirstList()));
			state.publishProgress(storageSystem, liveProjects);
		}

		/** Checks for a scheduler command and executes it */
		private void executeSchedulerCommand() throws StorageException {
			ESchedulerCommand command = workerIndex.removeSchedulerCommand();
			if (command == null) {
				return;
			}

			switch (command) {
			case RELOAD:
				reloadTriggers();
				break;
			case FORCE_RESTART:
				forceRestart();
				break;
			default:
				// Reached only if a new command value is added without a case here.
				CCSMAssert.fail("Unknown command: " + command);
			}
		}

		/** Finds externally started triggers and schedules them */
		private void scheduleExternallyStartedTriggers() throws StorageException {
			PairList<String, String> externalStartedTriggers = workerIndex.extractExternallyStartedTriggers();

			if (!externalStartedTriggers.isEmpty()) {
				state.scheduleExternallyStartedTriggers(externalStartedTriggers, storageSystem);
			}
		}

		/** Reloads triggers */
		private void reloadTriggers() throws StorageException {
			LOGGER.info("Reloading triggers.");
			try {
				loadTriggers();
			} catch (TriggerCompilationException e) {
				LOGGER.error("Loading of triggers failed: " + e.getMessage(), e);
			}
		}

		/** Restarts the scheduler state */
		private void forceRestart() throws StorageException {
			LOGGER.warn("User command requested restart of scheduler. This will cause jobs to be lost!");

			// delete all worker entries and completed jobs!
			PairList<String, WorkerStatus> workers = workerIndex.listWorkers();
			for (int i = 0; i < workers.size(); ++i) {
				workerIndex.deleteEntry(workers.getFirst(i));
				workerIndex.removeCompletedJob(workers.getFirst(i));
			}
			// The state is cleared in place, so every thread keeps locking the same object; jobs
			// queued or assigned before are lost, as the warning says.
			state.clear();
		}

		/**
		 * Looks for busy workers that have a completed job waiting and collects
		 * the respective job.
		 */
		private void collectCompletedJobs() throws StorageException, TriggerCompilationException {

			// Iterates the busy workers known to the state, not the store, so a completed job of
			// an unknown worker is never collected.
			for (String workerId : state.getBusyWorkers()) {

				// check if they completed a job
				JobDescriptor job = workerIndex.removeCompletedJob(workerId);
				if (job != null) {
					LOGGER.debug("Completed job " + job + " at worker " + workerId);

					// mark completed
					completeJob(job, workerId);
				}
			}
		}

		/** Decide if given job needs to be rescheduled. */
		private boolean rescheduleIfFailed(JobDescriptor job, JobDescriptor inputJob)
				throws TriggerCompilationException, StorageException {

			ITrigger trigger = state.getOrCreateProjectState(job.getProjectName(), storageSystem)
					.getTrigger(job);

			if (job.getState() == JobDescriptor.EJobState.COMPLETED_WITH_ERROR
					&& trigger.isRescheduleOnError()) {
				// Backoff doubles from 10 seconds per failed retry and stops at 3600: 10, 20, 40,
				// ... 2560, then 3600.
				int delay = INITIAL_RESCHEDULE_DELAY;
				if (trigger.getRescheduleDelaySeconds() > 0) {
					delay = Math.min(MAX_RESCHEDULE_DELAY, (2 * trigger.getRescheduleDelaySeconds()));
				}
				trigger.setRescheduleDelaySeconds(delay);
				// The input job, not the result job, is queued again so the retry gets the same
				// input deltas.
				state.getOrCreateProjectState(job.getProjectName(), storageSystem)
						.scheduleJob(inputJob);
				return true;
			}
			// Any other outcome resets the delay, so the next failure starts at 10 seconds again.
			trigger.setRescheduleDelaySeconds(0);
			return false;
		}

		/**
		 * Completes a job as a failure or a success, combining new deltas etc.
		 * depending on the state the job completed in.
		 */
		private void completeJob(JobDescriptor job, String workerId) throws StorageException,
				TriggerCompilationException {
			// The worker is freed first; even a failed job releases it before rescheduling.
			JobDescriptor inputJob = state.completeJob(workerId);

			if (rescheduleIfFailed(job, inputJob)) {
				return;
			}

			// Input deltas no longer referenced by any job are removed right after completion,
			// even when the job ended with an unrecoverable error.
			for (String delta : inputJob.getInputDeltaNames()) {
				if (state.isUnusedDelta(delta)) {
					deltaIndex.removeValue(delta);
				}
			}

			// An unrecoverable error neither reschedules nor inserts outputs nor marks the trigger
			// exhausted.
			if (job.getState() == JobDescriptor.EJobState.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
				return;
			}

			if (job.getOutputDeltaNames().isEmpty()) {
				// Privileged triggers are never marked exhausted, even when they produce no
				// deltas.
				if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
					// no deltas were produced, so mark the trigger as exhausted
					state.markAsExhausted(job);
				}
			} else {
				insertNewDeltasFromJob(job);
			}

			state.completeJob(job, deltaIndex, storageSystem, specLoader);
		}

		/** Inserts all new deltas created by job into store */
		private void insertNewDeltasFromJob(JobDescriptor job) throws StorageException {
			PairList<String, String> deltaNames = job.getOutputDeltaNames();
			for (int i = 0; i < deltaNames.size(); ++i) {
				String store = deltaNames.getFirst(i);
				String deltaId = deltaNames.getSecond(i);
				state.insertNewDeltaFromJob(job, store, deltaId, storageSystem);
				// A freshly inserted delta that no job uses is removed at once so the delta index
				// holds no dead entries.
				if (state.isUnusedDelta(deltaId)) {
					deltaIndex.removeValue(deltaId);
				}
			}
		}

		/**
		 * Finds all workers that currently don't do anything. Unresponsive
		 * workers are deleted and their jobs reclaimed.
		 */
		private List<String> findFreeWorkers() throws StorageException {
			List<String> freeWorkers = new ArrayList<>();

			PairList<String, WorkerStatus> workers = workerIndex.listWorkers();
			// workers not refreshed within the last 75 seconds are unresponsive
			Date unresponsive = new Date(DateUtils.getNow().getTime() - 75000);
			Set<String> liveProjects = determineLiveProjects(projectIndex);
			for (int i = 0; i < workers.size(); ++i) {
				if (workers.getSecond(i).getLastRefreshed().before(unresponsive)) {
					String workerId = workers.getFirst(i);

					LOGGER.warn("Deleting unresponsive worker: " + workerId + " - "
							+ workers.getSecond(i));

					workerIndex.deleteEntry(workerId);

					// The job of a dead worker is given back to the queue only for live projects.
					if (state.reclaimOrphanedJob(workerId, liveProjects)) {
						LOGGER.warn("Attempting to reschedule orphaned job from " + workerId);
					}
				} else if (workers.getSecond(i).getJobName() == null
						&& !state.isWorkerAssigned(workers.getFirst(i))) {

					freeWorkers.add(workers.getFirst(i));
				}
			}
			return freeWorkers;
		}
	}

	/** This thread launches all periodic triggers every second */
	private final class PeriodicTriggerThread extends Thread {
		/** The seconds counter. */
		private long seconds = 0;

		/** Create thread */
		public PeriodicTriggerThread() {
			setName("Scheduler PeriodicTriggerThread");
			setDaemon(true);
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			while (true) {
				// The counter goes up by one per loop, so sleep and work time make it drift from
				// wall-clock seconds.
				doExecute(seconds);
				seconds += 1;
				ThreadUtils.sleep(1000);
			}
		}

		/**
		 * Executes periodic triggers.
		 * 
		 * @param seconds
		 *            The number of seconds elapsed since the thread started.
		 */
		private void doExecute(long seconds) {
			// The state monitor is taken before the shutdown region, the same order as in the
			// assignment thread, so the two never wait on each other in reverse.
			synchronized (state) {
				if (!shutdownLock.enterNoShutdownRegion()) {
					return;
				}
				try {
					state.beginBusyPhase();
					LOGGER.debug("Scheduling periodic jobs");
					state.schedulePeriodicJobs(seconds);
				} finally {
					// The waiting phase is restored even if scheduling periodic jobs throws.
					state.beginWaitingPhase();
					shutdownLock.exitNoShutdownRegion();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		try {
			loadState();
			loadTriggers();
		} catch (StorageException e) {
			LOGGER.fatal("Shutting down because connection to storage system was lost during start-up: "
					+ e.getMessage(), e);
			// Startup failures request shutdown but the threads below are still started.
			ShutdownManager.getInstance().shutdown();
		} catch (TriggerCompilationException e) {
			LOGGER.fatal("Shutting down because triggers did not compile during start-up: "
					+ e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}

		new PeriodicTriggerThread().start();
		new ScheduledTriggersThread(this).start();
		// Start work assignment as last step as this implies starting with
		// clearing left over worker entries
		workAssignmentThread = new WorkAssignmentThread();
		workAssignmentThread.start();
	}

	/** Notifies WorkAssignmentThread to check for assignments */
	static void notifyWorkAssignmentThread() {
		// Calls made before startDemons are ignored, since the thread field is still null.
		if (workAssignmentThread != null) {
			synchronized (workAssignmentThread) {
				workAssignmentThread.notify();
			}
		}
	}

	/**
	 * Load State from store, keeping the current one if non-existent.
	 */
	private void loadState() throws StorageException {
		SchedulerState storedState = workerIndex.retrieveSchedulerState();
		if (storedState == null) {
			return;
		}
		// A stored refresh time within the last 500 ms means another scheduler refreshed the store
		// meanwhile.
		Date schedulerLastActivityTime = new Date(DateUtils.getNow().getTime() - 500);
		if (storedState.getLastRefreshed().after(schedulerLastActivityTime)) {
			LOGGER.error("There seems to be another scheduler running!");
			// Shutdown is only requested; the stored state is still taken over below.
			ShutdownManager.getInstance().shutdown();
		}

		LOGGER.info("Continuing on stored scheduler state.");
		state = storedState;
	}

	/** Reloads the triggers. */
	/* package */void loadTriggers() throws StorageException, TriggerCompilationException {
		// update triggers only for live projects.
		for (String project : determineLiveProjects(projectIndex)) {
			state.getOrCreateProjectState(project, storageSystem).loadTriggers(
					getProjectStorageSystem(project), specLoader,
					IndexUtils.getGlobalPartition(storageSystem));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getProcessName() {
		return "Scheduler";
	}

	/**
	 * Returns whether no worker is busy and only periodic jobs are queued.
	 */
	public boolean noNonperiodicJobsScheduled() throws TriggerCompilationException, StorageException {
		synchronized (state) {

			// Any busy worker means real work is in progress, periodic or not.
			if (!state.getBusyWorkers().isEmpty()) {
				return false;
			}

			PairList<JobDescriptor, ITrigger> jobQueue = state.getJobQueue(determineLiveProjects(projectIndex));
			for (ITrigger trigger : jobQueue.extractSecondList()) {
				if (!trigger.isPeriodic()) {
					return false;
				}
			}
		}
		return true;
	}

	/** Filter non-deleting and no-reanalyzing projects. */
	static Set<String> determineLiveProjects(ProjectIndex projectIndex) throws StorageException {
		return new HashSet<String>(CollectionUtils.filterAndMap(
				(projectIndex).getAllEntries().extractSecondList(),
				e -> e != null && !e.isDeletingOrReanalyzing(), ProjectInfo::getId));
	}

	/** Are we on an ignored branch: This implies that it should not be viewed at all! */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		// A plain prefix test, so a branch named exactly the prefix is also ignored.
		return commit.getBranchName().startsWith(IGNORED_BRANCHES_PREFIX);
	}
}
