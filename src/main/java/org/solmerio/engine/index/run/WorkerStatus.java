package org.solmerio.engine.index.run;

import java.io.Serializable;

import org.solmerio.engine.index.core.JobDescriptor;

/**
 * Status of a single worker. This keeps track of worker ID and the project and
 * trigger name of the job that is currently executed.
 */
public class WorkerStatus extends ProcessStatusBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Identifier of the worker. */
	private final String workerId;

	/** Project name of current job. */
	private String projectName;

	/** Trigger name of current job. */
	private String triggerName;

	/** The time the trigger started running. */
	private long startTimestamp = 0;

	/** The runtime of the current job. */
	private long jobRuntime = 0;

	/** Creates a status for the given worker. */
	public WorkerStatus(String workerId) {
		this.workerId = workerId;
	}

	/** Returns the worker ID of this status object. */
	public String getWorkerId() {
		return workerId;
	}

	/**
	 * Returns the current job name, or null if no trigger is set.
	 */
	public String getJobName() {
		// Whether a job is set is decided by the trigger name; the project name may still be null
		// while the trigger is set.
		if (getTriggerName() == null) {
			return null;
		}
		return getProjectName() + ": " + getTriggerName();
	}

	/** Returns the current trigger name. */
	private String getTriggerName() {
		return triggerName;
	}

	/** Updates the worker status wrt a new job. */
	public void setJobStarted(JobDescriptor job) {
		// A null job resets the start time to 0, which calculateJobRuntime takes to mean that no
		// job is running.
		if (job != null) {
			startTimestamp = System.currentTimeMillis();
			this.triggerName = job.getTriggerName();
			this.projectName = job.getProjectName();
		} else {
			this.triggerName = null;
			this.projectName = null;
			this.startTimestamp = 0L;
		}
		// The runtime is reset in both branches, so a value from the previous job never carries
		// over.
		jobRuntime = 0L;
	}

	/** Returns the time at which the current job was started. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Job: " + getJobName() + ", " + getLastRefreshed();
	}

	/**
	 * Calculates the runtime of the current job, stores it in <code>jobRuntime</code>
	 */
	public void calculateJobRuntime() {
		// With no job started, the last computed runtime is left as it is rather than measured
		// against time 0.
		if (startTimestamp == 0L) {
			return;
		}
		long now = System.currentTimeMillis();
		jobRuntime = now - startTimestamp;
		return;
	}

	/** Returns the project name of the current job. */
	public String getProjectName() {
		return projectName;
	}

}
