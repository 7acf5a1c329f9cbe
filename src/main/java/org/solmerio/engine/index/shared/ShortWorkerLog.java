package org.solmerio.engine.index.shared;

/**
 * Short log entry of a worker run.
 */
public class ShortWorkerLog extends ShortLogEntryBase
{

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the worker. */
	private final String workerId;

	/** The name of the project. */
	private final String projectName;

	/** The name of the trigger if configured. */
	private final String triggerName;

	/** The time when the worker finished */
	private final long finishTime;

	/** The number of failed processors */
	private final int failedProcessors;

	/** The analyzed commit */
	private final CommitDescriptor analyzedCommit;

	/** Size of the input delta of this worker. */
	private final int inputDeltaSize;

	/** Constructor. */
	public ShortWorkerLog(String workerId, String projectName, String triggerName, long startTime, long finishTime,
			int failedProcessors, int errorCount, int warningCount, CommitDescriptor analyzedCommit, int inputDeltaSize)
	{
		// The start time is stored as the base class timestamp, which is why getStartTime returns
		// getTimestamp.
		super(startTime, errorCount, warningCount);
		this.workerId = workerId;
		this.projectName = projectName;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.failedProcessors = failedProcessors;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Returns the name of the worker. */
	public String getWorkerId()
	{
		return workerId;
	}

	/** Returns the name of the project. */
	public String getProjectName()
	{
		return projectName;
	}

	/** Returns the name of the trigger. */
	public String getTriggerName()
	{
		return triggerName;
	}

	/** Returns the time when session was started. */
	public long getStartTime()
	{
		// No field holds a separate start time; this reads the value passed to the base
		// constructor.
		return getTimestamp();
	}

	/** Returns the time when session was finished. */
	public long getFinishTime()
	{
		return finishTime;
	}

	/** Returns the number of failed processors */
	public int getFailedProcessors()
	{
		return failedProcessors;
	}

	/** Returns the analyzed commit. */
	public CommitDescriptor getAnalyzedCommit()
	{
		return analyzedCommit;
	}

	/** Returns the size of the input delta of this worker. */
	public int getInputDeltaSize()
	{
		return inputDeltaSize;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Failed processors, error and warning counts and the input delta size are left out of
		// this text.
		return "ShortWorkerLog [workerId=" + workerId + ", projectName=" + projectName + ", triggerName=" + triggerName
				+ ", finishTime=" + finishTime + ", analyzedCommit=" + analyzedCommit + "]";
	}
}
