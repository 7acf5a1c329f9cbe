package org.solmerio.engine.index.run;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.info.BlockInfo;
import org.solmerio.engine.core.driver.instance.BlockInstance;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.IThreadMemoryMonitor;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.cache4j.CacheFactory;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * The index worker class.
 */
public class Worker extends IndexRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(Worker.class);

	/**
	 * Whether to log details about each individual trigger to the detailed
	 * performance index.
	 */
	private static final boolean LOG_PERFORMANCE_DETAILS = Boolean
			.getBoolean("com.melnevo.log_performance_details");

	/** Time interval for status updates. */
	public static final int STATUS_UPDATE_SECONDS = 5;

	/**
	 * The time in ms between checks whether a new job has been assigned.
	 */
	public static final int JOB_INTERVAL_MILLI_SECONDS = 200;

	/**
	 * In unit tests there may exist multiple workers within the same JVM. This
	 * map holds the corresponding (one per worker) thread so it can be
	 * interrupted from the same JVM.
	 */
	private static Map<String, JobStarterThread> workerThreadById = Collections
			.synchronizedMap(new HashMap<String, JobStarterThread>());

	/**
	 * Interrupts a worker thread by its ID if it is registered with this ID and
	 * asleep outside a running job. This implies that a worker with this ID
	 * must have been started within the same JVM. If the worker is either not
	 * yet started, still busy with a job, or already terminated the method has
	 * no effect.
	 * 
	 * @see ThreadUtils#sleep(long)
	 */
	public static void interruptWaitingWorkerThread(String workerId) {
		JobStarterThread workerThread = workerThreadById.get(workerId);
		if (workerThread != null) {
			// Locking on the thread pairs with the run loop, which sets mayBeInterrupted under the
			// same monitor, so an interrupt cannot land while a job is running, only during the
			// idle sleep.
			synchronized (workerThread) {
				if (workerThread.mayBeInterrupted) {
					workerThread.interrupt();
				}
			}
		}
	}

	/** The worker ID. */
	private final String workerID;

	/** The worker status. */
	private final WorkerStatus status;

	/** Counter for deltas written. Used to create unique keys for deltas. */
	private int deltaCount = 0;

	/** Constructor */
	public Worker() {
		// Each worker gets a fresh random suffix, so a restarted worker never reuses the ID or the
		// delta names built from it.
		this.workerID = determineWorkerId();
		this.status = new WorkerStatus(workerID);
	}

	/**
	 * Determines the ID to be used by this worker process. The scheme in use is
	 * <host name>-<uuid>, the latter part is incorporated to allow multiple
	 * workers on the same machine without conflicts of worker IDs.
	 */
	private static String determineWorkerId() {
		String workerId = SystemUtils.getHostName() + "-"
				+ UUID.randomUUID().toString();

		LOGGER.info("Worker using ID " + workerId);
		return workerId;
	}

	/**
	 * Thread which starts jobs
	 */
	private class JobStarterThread extends Thread {

		/** Temporary directory for this worker. */
		private final File tempDirectory;

		/**
		 * Flag indicating that this is currently a state, in which the thread
		 * can be interrupted in <code>Thread.sleep</code>.
		 * 
		 * @see #interruptWaitingWorkerThread(String)
		 */
		private boolean mayBeInterrupted = false;

		/** The shutdown lock. */
		private final ShutdownLock shutdownLock = ShutdownManager.getInstance()
				.obtainShutdownLock();

		/** The time to sleep (in millis) before looking for new jobs again. */
		private long sleepDelayMillis = 1;

		/** Constructor */
		public JobStarterThread() {
			this.setName("SolmeRio JobStarter " + workerID);
			this.setDaemon(true);
			// The temp directory is named after the worker ID, so workers on one machine never
			// share or delete each other's files.
			this.tempDirectory = new File(FileSystemUtils.getTmpDir(),
					Worker.this.workerID);
			try {
				FileSystemUtils.ensureDirectoryExists(tempDirectory);
			} catch (IOException e) {
				LOGGER.fatal("Could not create temporary directory "
						+ tempDirectory + ": " + e.getMessage(), e);
				// Without a temp directory no block trigger can run, so the process is shut down
				// rather than left polling for jobs it cannot execute.
				ShutdownManager.getInstance().shutdown();
			}
			// The hook removes the per-worker temp directory when the process shuts down.
			ShutdownManager.getInstance().addShutdownHook(new Runnable() {
				@Override
				public void run() {
					cleanTempDir();

				}
			});
		}

		/**
		 * This is the main loop of the worker thread. In it, we keep checking
		 * for new jobs. If a new job was assigned to this worker, then it is
		 * executed synchronously.
		 */
		@Override
		public void run() {
			while (true) {
				try {
					// Busy and waiting phases are published with the status, so the phase must
					// switch before each step it describes.
					status.beginBusyPhase();
					checkForNewJob();

					// sleep to give the webserver some time to assign a new job
					// make on sleep longer with each pass to give ServerThread
					// some time to do its thing
					status.beginWaitingPhase();
					synchronized (this) {
						mayBeInterrupted = true;
					}
					// The sleep starts at 1 ms and doubles on each idle pass up to
					// JOB_INTERVAL_MILLI_SECONDS: 1, 2, 4, ... 128, then 200. This keeps polling
					// cheap when idle but quick right after a job.
					ThreadUtils.sleep(sleepDelayMillis);
					sleepDelayMillis = Math.min(JOB_INTERVAL_MILLI_SECONDS,
							2 * sleepDelayMillis);
					synchronized (this) {
						// Cleared before any further work, so an interrupt from
						// interruptWaitingWorkerThread can only hit the sleep.
						mayBeInterrupted = false;
					}
					// ignore the interrupted status so we don't accidentally
					// print it to the logs
					Thread.interrupted();
				} catch (StorageException e) {
					LOGGER.fatal("Worker " + workerID
							+ ": Lost connection to store: " + e.getMessage(),
							e);
					// A store failure does not end the loop; the thread backs off and keeps
					// polling, since it is the worker's only job loop.
					errorSleep();
				}
			}
		}

		/** Checks for a new job and starts it in the current thread. */
		private void checkForNewJob() throws StorageException {
			JobDescriptor job = workerIndex.getJob(workerID);
			// Only NEW jobs are started; a job already IN_PROGRESS or completed is left alone, so
			// an unchanged assignment is not run twice.
			if (job == null || job.getState() != JobDescriptor.EJobState.NEW) {
				return;
			}

			// reset sleep delay so we check early for new jobs after
			// finishing one
			sleepDelayMillis = 1;

			// The IN_PROGRESS state is written back before execution, so the assignment already
			// shows a running job and the next poll will not start it again.
			job.setState(JobDescriptor.EJobState.IN_PROGRESS);
			workerIndex.updateAssignedJob(workerID, job);
			setJobAndPublishStatus(job);

			try {
				workerIndex.updateAssignedJob(workerID, executeJob(job));
			} finally {
				// Block triggers enter the no-shutdown region just before writing results. It is
				// left only after the final descriptor is stored, so a shutdown cannot interrupt
				// between writing deltas and recording them in the job. Privileged jobs never
				// enter it, hence the check.
				if (shutdownLock.isInNoShutdownRegion()) {
					shutdownLock.exitNoShutdownRegion();
				}
			}

			// Caches are cleared between jobs so data from one job's project does not carry into
			// the next.
			CacheFactory.getInstance().clearAllCachedData(false);

			setJobAndPublishStatus(null);

			// The scheduler is told right away that this worker is free instead of waiting for its
			// next status pass.
			Scheduler.notifyWorkAssignmentThread();
		}

		/** Sets the current job and publishes the worker status. */
		private void setJobAndPublishStatus(JobDescriptor job)
				throws StorageException {
			status.setJobStarted(job);
			status.updateLastRefreshed();
			workerIndex.publishStatus(workerID, status);
		}

		/** Executes the job and returns a the modified descriptor. */
		private JobDescriptor executeJob(JobDescriptor job)
				throws StorageException {
			LOGGER.info("Worker " + workerID + ": starting job " + job);
			long startTime = System.currentTimeMillis();

			// disable scanner warnings, as they are not actionable
			TokenElement.logScannerWarnings = false;

			StorageProfiler storageProfiler = new StorageProfiler();
			PartitionedStorageSystem usedStorageSystem = storageProfiler
					.decorate(storageSystem);

			IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(this.getId());

			SectionProfilingMonitor profilingMonitor = new SectionProfilingMonitor();

			// Every Throwable is turned into COMPLETED_WITH_UNRECOVERABLE_ERROR, so a descriptor
			// is always returned and written back and the job never stays IN_PROGRESS.
			try {
				switch (job.getTriggerType()) {
				case PRIVILEGED:
					return executePrivilegedTrigger(job, startTime,
							usedStorageSystem, profilingMonitor);
				case BLOCK:
					return executeBlockBasedTrigger(job, startTime,
							usedStorageSystem, profilingMonitor);
				default:
					throw new AssertionError(
							"Unknown trigger type: " + job.getTriggerType());
				}
			} catch (Throwable e) {
				LOGGER.fatal(
						"Had a serious error during trigger execution: "
								+ e.getMessage(),
						e);
				LOGGER.fatal(
						"This might indicate inconsistencies between the scheduler and the worker.");
				logFatalException(job, startTime, e);

				job.setState(JobDescriptor.EJobState.COMPLETED_WITH_UNRECOVERABLE_ERROR);
				return job;
			} finally {
				// Performance logging runs even after a failure; its own storage errors are
				// dropped so they cannot replace the job result returned above.
				try {
					logPerformanceData(job, startTime, storageProfiler,
							profilingMonitor);
				} catch (StorageException ignore) {
					// ignored
				}
			}
		}

		/** Logs the performance data for the passed job execution. */
		private void logPerformanceData(JobDescriptor job, long startTime,
				StorageProfiler storageProfiler,
				SectionProfilingMonitor profilingMonitor)
				throws StorageException {

			PerformanceIndexBase performanceIndex = IndexUtils
					.openPerformanceIndex(job.getProjectName(), storageSystem);

			EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;
			// The maintenance pseudo-project has no project index to read an analysis state from,
			// so it keeps LIVE_ANALYSIS.
			if (!"##maintenance##".equals(job.getProjectName())) {
				analysisState = IndexUtils
						.openProjectStorageSystem(storageSystem,
								job.getProjectName())
						.openProjectIndex(AnalysisProgressIndex.class, null)
						.getAnalysisState();
			}

			PerformanceDetailEntry entry = new PerformanceDetailEntry(
					analysisState, job.getTriggerName(), job.getProjectName(),
					workerID, job.getSchedulingCommit(), startTime,
					System.currentTimeMillis() - startTime,
					IThreadMemoryMonitor.MEMORY_MONITOR
							.getMaxMemoryBytes(this.getId()),
					storageProfiler.getNumberOfCalls(),
					storageProfiler.getTimeMillis());
			profilingMonitor.appendToEntry(entry);

			if (LOG_PERFORMANCE_DETAILS) {
				performanceIndex.addDetailEntry(entry);
			}
			performanceIndex.updateAggregate(entry);
		}

		/** Logs a fatal exception within a trigger execution. */
		private void logFatalException(JobDescriptor job, long startTime,
				Throwable e) throws StorageException {
			LoggingEventTransport loggingEvent = new LoggingEventTransport(
					"FATAL", StringUtils.obtainStackTrace(e), ELogLevel.FATAL,
					System.currentTimeMillis());
			CommitDescriptor commit = job.getSchedulingCommit();
			if (commit == null) {
				// Some jobs have no scheduling commit, but the log entry needs one, so a
				// placeholder unbranched descriptor is used.
				commit = CommitDescriptor.createUnbranchedDescriptor(1);
			}
			DetailedWorkerLog detailedLog = new DetailedWorkerLog(startTime,
					Collections.singletonList(loggingEvent),
					new EnumMap<EInstanceState, Integer>(EInstanceState.class),
					null);
			workerLogIndex.insertWorkerLog(
					new ShortWorkerLog(workerID, job.getProjectName(),
							job.getTriggerName(), startTime,
							System.currentTimeMillis(), 0, 1, 0, commit, 0),
					detailedLog);
		}

		/**
		 * Executes a privileged trigger. This method should never throw an
		 * exception so we can ensure that {@link JobDescriptor}s are always
		 * properly re-added to the queue.
		 */
		private JobDescriptor executePrivilegedTrigger(JobDescriptor job,
				long startTime, PartitionedStorageSystem usedStorageSystem,
				IProfilingMonitor profilingMonitor) throws SolmeRioException {
			RecordingLogger logger = new RecordingLogger();

			try {
				PrivilegedTriggerBase trigger = PrivilegedTriggerBase
						.createTrigger(job.getTriggerName());
				trigger.init(job, usedStorageSystem, logger, specLoader,
						profilingMonitor);
				trigger.execute();
				job.setState(JobDescriptor.EJobState.COMPLETED_SUCCESSFULLY);

				// If the trigger set no output commit, the scheduling commit is used, so
				// successful jobs always report one unless both are null.
				if (job.getOutputCommit() == null) {
					job.setOutputCommit(job.getSchedulingCommit());
				}
			} catch (Throwable t) {
				logger.error("Trigger execution"
						+ " failed badly: " + t.getMessage(), t);
				job.setState(JobDescriptor.EJobState.COMPLETED_WITH_ERROR);
			}

			logCriticalEvent(job, startTime);
			logPrivilegedTriggerResult(job, startTime, logger);

			return job;
		}

		/** Log logger output of a privileged trigger execution. */
		private void logPrivilegedTriggerResult(JobDescriptor job,
				long startTime, RecordingLogger logger)
				throws StorageException {
			int errorCount = logger.getMessageCount(ELogLevel.ERROR);
			int warningCount = logger.getMessageCount(ELogLevel.WARN);

			CommitDescriptor commit = job.getSchedulingCommit();
			if (commit == null) {
				commit = CommitDescriptor.createUnbranchedDescriptor(1);
			}

			DetailedWorkerLog detailedLog = null;
			// The detailed log is stored only when there is something to inspect; clean runs write
			// just the short entry.
			if (errorCount > 0 || warningCount > 0) {
				detailedLog = new DetailedWorkerLog(startTime,
						logger.getMessages(),
						new EnumMap<EInstanceState, Integer>(
								EInstanceState.class),
						null);
			}

			workerLogIndex.insertWorkerLog(
					new ShortWorkerLog(workerID, job.getProjectName(),
							job.getTriggerName(), startTime,
							System.currentTimeMillis(), 0, errorCount,
							warningCount, commit, 0),
					detailedLog);
		}

		/** Executes a block-based trigger. Not all errors are caught! */
		private JobDescriptor executeBlockBasedTrigger(JobDescriptor job,
				long startTime, PartitionedStorageSystem usedStorageSystem,
				IProfilingMonitor profilingMonitor)
				throws SolmeRioException, IOException, DriverException,
				TriggerCompilationException {

			String projectName = job.getProjectName();
			String triggerName = job.getTriggerName();
			String trigger = openTriggerIndex(projectName).getValue(triggerName);
			// A job can name a trigger that is no longer in the trigger index; this fails the job
			// before any environment is prepared.
			if (trigger == null) {
				throw new SolmeRioException(
						"Job references invalid trigger: " + triggerName);
			}

			SchemaAwareStorageSystem projectStorageSystem = prepareEnvironment(
					job, usedStorageSystem);

			WorkerBlockExecutor executor = new WorkerBlockExecutor(job, trigger,
					tempDirectory, deltaIndex, projectStorageSystem);
			executor.setProfilingMonitor(profilingMonitor);
			executor.execute(specLoader, projectStorageSystem,
					IndexUtils.getGlobalPartition(usedStorageSystem));

			logCriticalEvent(job, startTime);
			storeLogAndStatistics(job, startTime, executor);
			// From here on the job's results are being committed, so shutdown is held off until
			// checkForNewJob releases the lock.
			shutdownLock.enterNoShutdownRegion();

			job.setOutputCommit(executor.getCommit());

			BlockInfo rootInfo = new BlockInfo(executor.getConfigInstance());
			// Deltas are written only if the whole config ran successfully; partial results from a
			// failed run are discarded.
			if (rootInfo.getState() == EInstanceState.RUN_SUCCESSFULLY) {
				dumpDeltas(executor.recordingStores, deltaIndex, job,
						executor.trigger.getMaxOutputDeltaSize());
				job.setState(JobDescriptor.EJobState.COMPLETED_SUCCESSFULLY);
			} else {
				job.setState(JobDescriptor.EJobState.COMPLETED_WITH_ERROR);
			}

			return job;
		}

		/**
		 * If the given job is marked as being critical, writes a critical
		 * worker log event for the given project. This should be called early
		 * in the trigger execution process.
		 */
		private void logCriticalEvent(JobDescriptor job, long startTime)
				throws StorageException {
			if (job.isCritical()) {
				ShortWorkerLog shortLog = new ShortWorkerLog(workerID,
						job.getProjectName(), job.getTriggerName(), startTime,
						System.currentTimeMillis(), 0, 0, 0,
						job.getSchedulingCommit(), 0);
				criticalEventWorkerLogIndex.insertWorkerLog(shortLog);
			}
		}

		/**
		 * Prepares the execution environment for block-based triggers.
		 * <p>
		 * This method involves potentially expensive operations and should
		 * therefore not be called while holding a lock!
		 */
		private SchemaAwareStorageSystem prepareEnvironment(JobDescriptor job,
				PartitionedStorageSystem partitionedStorageSystem)
				throws IOException, StorageException {
			// Leftovers from the previous job are removed, then the directory is recreated empty.
			cleanTempDir();
			FileSystemUtils.ensureDirectoryExists(tempDirectory);

			IStorageSystem innerStorageSystem = partitionedStorageSystem
					.getPartition(job.getProjectName());
			return new SchemaAwareStorageSystem(innerStorageSystem);
		}

		/**
		 * Store the log and statistics after executing a block-based trigger.
		 */
		private void storeLogAndStatistics(JobDescriptor job, long startTime,
				WorkerBlockExecutor executor)
				throws AssertionError, StorageException {
			BlockInstance configInstance = executor.getConfigInstance();
			CCSMAssert.isNotNull(configInstance);
			BlockInfo rootInfo = new BlockInfo(configInstance);
			int warningCount = 0;
			int errorCount = 0;

			List<LoggingEventTransport> loggingEvents = executor
					.getLoggingEvents();
			for (LoggingEventTransport event : loggingEvents) {
				switch (event.getLevel()) {
				case FATAL:
				case ERROR:
					errorCount++;
					break;
				case WARN:
					warningCount++;
					break;
				default:
					break;
				}
			}

			int failedProcessors = 0;
			UnmodifiableMap<EInstanceState, Integer> processorStateDistribution = rootInfo
					.getProcessorStateDistribution();
			for (EInstanceState state : processorStateDistribution.keySet()) {
				if (EInstanceState.FAILED_STATES.contains(state)) {
					// Sums the processors across all failed states, e.g. 2 failed plus 1 with
					// another failed state gives 3.
					failedProcessors += processorStateDistribution.get(state);
				}
			}

			writeLog(job, startTime, executor.getInputDeltaSize(),
					executor.getInputDeltas(), rootInfo, warningCount,
					errorCount, failedProcessors, loggingEvents);
		}

		/** Stores the given log entries in a log index. */
		private void writeLog(JobDescriptor job, long startTime,
				int inputDeltaSize, List<KeyDelta> inputDeltas,
				BlockInfo rootInfo, int warningCount, int errorCount,
				int failedProcessors,
				List<LoggingEventTransport> loggingEvents)
				throws StorageException {

			ShortWorkerLog shortLog = new ShortWorkerLog(workerID,
					job.getProjectName(), job.getTriggerName(), startTime,
					System.currentTimeMillis(), failedProcessors, errorCount,
					warningCount, job.getSchedulingCommit(), inputDeltaSize);
			DetailedWorkerLog detailedLog = null;
			if (failedProcessors > 0 || errorCount > 0 || warningCount > 0) {
				// With only warnings, the input deltas are left out of the detailed log; they are
				// kept when processors failed or errors were logged.
				if (failedProcessors == 0 && errorCount == 0) {
					inputDeltas = null;
				}
				detailedLog = new DetailedWorkerLog(shortLog.getTimestamp(),
						loggingEvents, rootInfo.getProcessorStateDistribution(),
						inputDeltas);
			}
			workerLogIndex.insertWorkerLog(shortLog, detailedLog);
		}

		/** Writes the deltas. */
		public void dumpDeltas(
				PairList<String, RecordingStore> recordingStores,
				DeltaIndex deltaIndex, JobDescriptor job, int maxDeltaSize)
				throws StorageException {
			// On a rollback nothing is written, because deltas attached to the commit would be
			// lost.
			if (job.getOutputCommit() instanceof RollbackRequestedCommitDescriptor) {
				// rollback requested, we should not write any deltas here as
				// the information will be lost.
				return;
			}
			for (int i = 0; i < recordingStores.size(); i++) {
				KeyDelta baseDelta = recordingStores.getSecond(i)
						.obtainDelta();

				// Empty deltas, and results without an output commit, produce no stored delta.
				if (baseDelta.isEmpty() || job.getOutputCommit() == null) {
					continue;
				}

				// Large deltas are split so no stored delta exceeds maxDeltaSize; each piece gets
				// its own name.
				for (KeyDelta delta : baseDelta.split(maxDeltaSize)) {
					CCSMAssert.isTrue(delta.size() > 0,
							"Obtained empty delta");

					// Names are unique per worker run: the random worker ID plus a counter that
					// only grows, e.g. host-uuid_delta_0, host-uuid_delta_1.
					String deltaName = workerID + "_delta_" + (deltaCount++);
					deltaIndex.setValue(deltaName, delta);

					job.addOutputDeltaName(recordingStores.getFirst(i),
							deltaName);
				}
			}
		}

		/** Clean the temporary directory. */
		private void cleanTempDir() {
			if (tempDirectory.isDirectory()) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}

	}

	/** Thread which publishes status updates. */
	private class StatusUpdateThread extends Thread {

		/** Constructor */
		public StatusUpdateThread() {
			this.setName("SolmeRio StatusUpdateThread");
			this.setDaemon(true);
			this.setPriority(Thread.NORM_PRIORITY + 1);
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			while (true) {
				try {
					status.updateLastRefreshed();
					workerIndex.publishStatus(workerID, status);
					ThreadUtils.sleep(STATUS_UPDATE_SECONDS * 1000L);
				} catch (StorageException e) {
					LOGGER.error("Lost connection to store!", e);
					IndexRunnableBase.errorSleep();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		new StatusUpdateThread().start();

		JobStarterThread workerThread = new JobStarterThread();
		workerThread.start();

		// register the worker so it can be terminated from within the JVM, see
		// interruptWaitingWorkerThread
		workerThreadById.put(workerID, workerThread);
	}

	/** {@inheritDoc} */
	@Override
	protected String getProcessName() {
		return "Worker " + workerID;
	}
}
