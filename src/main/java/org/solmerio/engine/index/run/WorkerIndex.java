package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class to manage the worker index. This index holds information needed to
 * manage the state of the workers. This includes the current status of a worker
 * as well as the job it is working on.
 */
@AIndex(name = WorkerIndex.INDEX_NAME)
public class WorkerIndex extends IndexBase implements IGlobalIndex {

  /** name of the current worker index. */
  public static final String INDEX_NAME = "worker";

  /** The prefix for worker status keys. */
  private static final String WORKER_PREFIX = "worker:";

  /** The prefix for job status keys. */
  private static final String JOB_PREFIX = "job:";

  /** The prefix for keys of the previously completed job of a worker. */
  private static final String PREV_JOB_PREFIX = "prev-job:";

  /**
   * The prefix for jobs requested externally ({@link #scheduleExternalJob(JobDescriptor)}).
   */
  private static final String EXTERNAL_JOB_PREFIX = "ext-job:";

  /** The prefix for externally started triggers. */
  private static final String EXTERNAL_TRIGGER_PREFIX = "ext-periodic:";

  /** The key to store the scheduler state. */
  private static final String SCHEDULER_STATE_KEY = "scheduler.state";

  /** The key to store the scheduler status summary. */
  private static final String SCHEDULER_SUMMARY_KEY = "scheduler.summary";

  /**
   * The key at which the current queue of analyses is stored. Values are
   * byte-serialized {@link ArrayList}.
   */
  private static final String SCHEDULER_QUEUE_KEY = "scheduler.queue";

  /**
   * The key at which {@link ESchedulerCommand}s are stored in order to be
   * picked up by a scheduler.
   */
  private static final String SCHEDULER_COMMAND_KEY = "scheduler.command";

  /** Constructor. */
  public WorkerIndex(IStore store) {
    super(store);
  }

  /** Lists all workers with their status. */
  public PairList<String, WorkerStatus> listWorkers() throws StorageException {
    final PairList<String, WorkerStatus> result = new PairList<String, WorkerStatus>();
    ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
      @Override
      protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
        // Keys come back with their "worker:" prefix, so it is stripped to report the bare worker
        // ID that was passed to publishStatus.
        result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), WORKER_PREFIX),
            StorageUtils.<WorkerStatus> deserialize(value));
      }
    };
    store.scan(WORKER_PREFIX, callback);
    // The callback cannot throw out of the scan, so a storage failure during deserialization is
    // held and rethrown here, after the scan has finished.
    callback.throwCaughtException();
    return result;
  }

  /** Publish the current status of a worker. */
  public void publishStatus(String workerID, WorkerStatus s) throws StorageException {
    store.putWithString(WORKER_PREFIX + workerID, StorageUtils.serialize(s));
  }

  /**
   * Deletes a worker. This removes all data associated with it as well
   * as the entry in the index. Note that no error is raised if the worker does
   * not exist.
   */
  public void deleteEntry(String workerID) throws StorageException {
    // All three per-worker keys are removed, so a recreated worker with the same ID starts without
    // a stale current or previous job.
    for (String prefix : Arrays.asList(WORKER_PREFIX, JOB_PREFIX, PREV_JOB_PREFIX)) {
      store.removeWithString(prefix + workerID);
    }
  }

  /** Stores the job assigned to a worker. */
  public void updateAssignedJob(String workerID, JobDescriptor job) throws StorageException {
    store.putWithString(JOB_PREFIX + workerID, StorageUtils.serialize(job));
  }

  /**
   * Returns the {@link JobDescriptor} describing the current job of a given
   * worker
   */
  public JobDescriptor getJob(String workerID) throws StorageException {
    return StorageUtils.<JobDescriptor> deserialize(store.getWithString(JOB_PREFIX + workerID));
  }

  /** Returns the previous job of a worker. */
  public JobDescriptor getPreviousJob(String workerID) throws StorageException {
    return StorageUtils.<JobDescriptor> deserialize(store.getWithString(PREV_JOB_PREFIX
        + workerID));
  }
  
  /**
   * Removes the current job of a worker if it is complete and stores it as the
   * worker's previous job. Returns the job and null if it was not completed.
   */
  public JobDescriptor removeCompletedJob(String workerID) throws StorageException {
    JobDescriptor job = getJob(workerID);
    // A missing job and a job that is still running both give null, so a caller cannot tell these
    // two cases apart from the return value alone.
    if (job == null || !job.getState().isComplete()) {
      return null;
    }
    // The job is written as the previous job before the current entry is removed, so a failure
    // between the two steps leaves the job stored twice rather than lost.
    store.putWithString(PREV_JOB_PREFIX + workerID, StorageUtils.serialize(job));
    store.removeWithString(JOB_PREFIX + workerID);
    return job;
  }

  /** Stores the scheduler state. */
  public void persistSchedulerState(SchedulerState state) throws StorageException {
    store.putWithString(SCHEDULER_STATE_KEY, StorageUtils.serialize(state));
  }

  /** Retrieves the currently stored Scheduler State. */
  public SchedulerState retrieveSchedulerState() throws StorageException {
    return StorageUtils.<SchedulerState> deserialize(store.getWithString(SCHEDULER_STATE_KEY));
  }

  /**
   * Returns the last stored scheduler status summary. Might return
   * <code>null</code> if none has been stored yet.
   */
  public SchedulerStatusSummary getSchedulerStatusSummary() throws StorageException {
    return StorageUtils.<SchedulerStatusSummary> deserialize(store
        .getWithString(SCHEDULER_SUMMARY_KEY));
  }

  /** Updates the scheduler status summary. */
  public void updateSchedulerStatusSummary(SchedulerStatusSummary summary) throws StorageException {
    store.putWithString(SCHEDULER_SUMMARY_KEY, StorageUtils.serialize(summary));
  }

  /**
   * Publishes a list of {@link JobDescriptor} that are scheduled and waiting
   * for execution.
   */
  public void publishJobQueue(ArrayList<JobDescriptor> jobQueue) throws StorageException {
    store.putWithString(SCHEDULER_QUEUE_KEY, StorageUtils.serialize(jobQueue));
  }

  /**
   * Returns a list of {@link JobDescriptor} that currently form the job queue
   * that will execute next.
   */
  public List<JobDescriptor> retrieveJobQueue() throws StorageException {
    return StorageUtils.<List<JobDescriptor>> deserialize(store.getWithString(SCHEDULER_QUEUE_KEY));
  }

  /**
   * Sets a command for the job scheduler. This overwrites any other pending
   * command that has not been read before.
   */
  public void setSchedulerCommand(ESchedulerCommand command) throws StorageException {
    // The command is stored as its enum name, so renaming an ESchedulerCommand constant makes
    // pending commands that were already stored unreadable by readSchedulerCommand.
    store.putWithString(SCHEDULER_COMMAND_KEY, StringUtils.stringToBytes(command.name()));
  }

  /**
   * Reads the current {@link ESchedulerCommand} without removing it. If no
   * {@link ESchedulerCommand} is present, null is returned.
   */
  public ESchedulerCommand readSchedulerCommand() throws StorageException {
    byte[] value = store.getWithString(SCHEDULER_COMMAND_KEY);
    ESchedulerCommand command = null;
    if (value != null) {
      command = EnumUtils.valueOf(ESchedulerCommand.class, StringUtils.bytesToString(value));
    }
    return command;
  }

  /**
   * Removes the current scheduler command. After calling this operation, no new
   * scheduler command will be available. Returns the command that was just
   * removed. This is usually the same command that was just read.
   */
  public ESchedulerCommand removeSchedulerCommand() throws StorageException {
    // Reading and removing are separate store calls, so a command set between them is removed
    // without being returned.
    ESchedulerCommand command = readSchedulerCommand();

    // nothing to do if empty
    if (command != null) {
      store.removeWithString(SCHEDULER_COMMAND_KEY);
    }

    return command;
  }

  /**
   * Inserts a {@link JobDescriptor} that is to be executed into the external
   * job list.
   */
  public void scheduleExternalJob(JobDescriptor job) throws StorageException {
    // The lock on the class makes choosing a free key and writing it a single step within this
    // JVM; without it, two callers could both find the same timestamp key free and one job would
    // overwrite the other.
    synchronized (WorkerIndex.class) {
      store.putWithString(getUniqueJobKey(), StorageUtils.serialize(job));
    }
  }

  /**
   * Computes an unused job key with the prefix {@link #EXTERNAL_JOB_PREFIX}.
   * Should only be called when synchronized on {@link WorkerIndex}.
   */
  private String getUniqueJobKey() throws StorageException {
    return getUniqueKey(EXTERNAL_JOB_PREFIX);
  }

  /**
   * Computes an unused job key or trigger key with the given prefix. Should
   * only be called when synchronized on {@link WorkerIndex}.
   */
  private String getUniqueKey(String prefix) throws StorageException {
    String key;
    // Keys start at the current millisecond and move up by one until a free key is found; for
    // example, if "ext-job:1000" is taken, the next key tried is "ext-job:1001".
    long timestamp = System.currentTimeMillis();
    do {
      key = prefix + timestamp;
      timestamp++;
    } while (store.getWithString(key) != null);
    return key;
  }

  /**
   * Extracts all of the {@link JobDescriptor}s that are scheduled to be
   * executed. All jobs are handed over and removed from the index.
   */
  public List<JobDescriptor> extractExternalJobs() throws StorageException {
    final List<byte[]> keys = new ArrayList<byte[]>();
    final List<JobDescriptor> jobs = new ArrayList<JobDescriptor>();
    ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
      @Override
      protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
        keys.add(key);
        jobs.add(StorageUtils.<JobDescriptor> deserialize(value));
      }
    };
    // The scan only lists what exists at this moment, and exactly those scanned keys are removed,
    // so a job added afterwards stays for the next extraction.
    store.scan(EXTERNAL_JOB_PREFIX, callback);
    callback.throwCaughtException();

    // When nothing was scanned, the bulk remove call is skipped.
    if (!keys.isEmpty()) {
      store.remove(keys);
    }

    return jobs;
  }
  
  /**
   * Inserts a trigger name into the external trigger queue of the worker
   * index.
   */
  public void insertExternallyStartedTrigger(String projectId, String triggerName)
      throws StorageException {
    // This uses the same class-wide lock as scheduleExternalJob, because both go through
    // getUniqueKey.
    synchronized (WorkerIndex.class) {
      store.putWithString(getUniqueExternalTriggerKey(),
          StorageUtils.serialize(new Pair<String, String>(projectId, triggerName)));
    }
  }

  /**
   * Computes an unused key with prefix {@link #EXTERNAL_TRIGGER_PREFIX}.
   * Should only be called while being synchronized on {@link WorkerIndex}.
   */
  private String getUniqueExternalTriggerKey() throws StorageException {
    return getUniqueKey(EXTERNAL_TRIGGER_PREFIX);
  }

  /**
   * Extracts all externally triggered jobs from the index, removing them
   * as well. Pairs of (project id, trigger name) are returned.
   */
  public PairList<String, String> extractExternallyStartedTriggers() throws StorageException {
    final List<byte[]> keys = new ArrayList<byte[]>();
    final PairList<String, String> result = new PairList<String, String>();
    ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
      @Override
      protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
        keys.add(key);
        Pair<String, String> pair = StorageUtils
            .<Pair<String, String>> deserialize(value);
        // The project ID and trigger name are stored together as one serialized Pair, so a single
        // key holds both halves.
        result.add(pair.getFirst(), pair.getSecond());
      }
    };
    store.scan(EXTERNAL_TRIGGER_PREFIX, callback);
    callback.throwCaughtException();

    if (!keys.isEmpty()) {
      store.remove(keys);
    }

    return result;
  }
}
