package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/** Represents information on a scheduled or performed add to the index. */
public class JobDescriptor implements Serializable {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/** Various states a job can have. */
	public enum EJobState {
		/** Initial state. */
		NEW(false),

		/** Job is currently running. */
		IN_PROGRESS(false),

		/** Completed successfully. */
		COMPLETED_SUCCESSFULLY(true),

		/** Completed with errors. */
		COMPLETED_WITH_ERROR(true),

		/** Job failed and resulted in an unrecoverable state. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR(true);

		/** Indicates that the job is completed. */
		private final boolean complete;

		/** Constructor. */
		private EJobState(boolean complete) {
			// The flag separates final states from those where the job can still change.
			this.complete = complete;
		}

		/** Returns whether this state denotes completion of the job. */
		public boolean isComplete() {
			return complete;
		}
	}

	/** The project that is to be analyzed. */
	private final String projectName;

	/** The type of trigger that starts this job. */
	private final ETriggerType triggerType;

	/** The name of the trigger that starts this job. */
	private final String triggerName;

	/** The commit that caused this job to be scheduled. */
	private final CommitDescriptor schedulingCommit;

	/** The output commit. */
	private CommitDescriptor outputCommit = null;

	/** Optional parameter for configuring the job. */
	private final String parameter;

	/** The state of this job. */
	private EJobState state = EJobState.NEW;

	/** The names of the deltas on which the job works. */
	private final PairList<String, String> inputDeltaNames = new PairList<>();

	/** The names of the deltas on which the job has worked. */
	private final PairList<String, String> outputDeltaNames = new PairList<>();

	/** Whether the job is relevant for rollbacks. */
	private final boolean rollbackRelevant;

	/** Whether the update job is critical. */
	private final boolean isCritical;

	/** Constructor. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant) {
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false);
	}

	/** Constructor. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, boolean isCritical) {
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, isCritical);
	}

	/** Constructor for privileged trigger. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit) {
		this(projectName, triggerClass, schedulingCommit, null, false);
	}

	/** Constructor for privileged trigger. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, boolean isCritical) {
		this(projectName, triggerClass, schedulingCommit, null, isCritical);
	}

	/** Constructor for privileged trigger with parameter. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter) {
		// Jobs from privileged triggers are always rollback relevant; the name of the trigger
		// class is used as the trigger name.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, false);
	}

	/** Constructor for privileged trigger with parameter. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, boolean isCritical) {
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, isCritical);
	}

	/** Constructor. */
	private JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, String parameter, boolean isCritical) {
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
	}

	/** Returns the name of the project this job corresponds to. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the state of this job. */
	public EJobState getState() {
		return state;
	}

	/** Sets the state of this job. */
	public void setState(EJobState state) {
		this.state = state;
	}

	/** Returns the trigger type. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/** Returns the trigger name. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the commit this job is scheduled for. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the commit this job produced. */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/** Sets the resulting commit. */
	public void setOutputCommit(CommitDescriptor outputCommit) {
		this.outputCommit = outputCommit;
	}

	/** Adds an input delta name. */
	public void addInputDeltaName(String storeName, String deltaName) {
		// Entries are store name and delta name pairs; duplicates are kept and order is preserved.
		inputDeltaNames.add(storeName, deltaName);
	}

	/** Adds an output delta name. */
	public void addOutputDeltaName(String storeName, String deltaName) {
		outputDeltaNames.add(storeName, deltaName);
	}

	/** Returns all input delta names for the given store. */
	public List<String> getInputDeltaNamesForStore(String storeName) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < inputDeltaNames.size(); i++) {
			// Store names are matched with equals, so a null store name in the list would throw
			// here.
			if (inputDeltaNames.getFirst(i).equals(storeName)) {
				result.add(inputDeltaNames.getSecond(i));
			}
		}
		return result;
	}

	/**
	 * Returns all output deltas. IMPORTANT: Always returns a copy of the underlying data structure!
	 */
	public PairList<String, String> getOutputDeltaNames() {
		// The copy keeps callers from changing the job's output deltas through the returned list.
		return new PairList<>(outputDeltaNames);
	}

	/** Returns all input deltas names. */
	public UnmodifiableCollection<String> getInputDeltaNames() {
		return CollectionUtils.asUnmodifiable(inputDeltaNames.extractSecondList());
	}

	/** Returns whether the input deltas contain a specific delta name. */
	public boolean hasInputDeltaName(String deltaName) {
		for (int i = 0; i < inputDeltaNames.size(); i++) {
			if (inputDeltaNames.getSecond(i).equals(deltaName)) {
				return true;
			}
		}
		return false;
	}

	/** Returns a textual description. */
	@Override
	public String toString() {
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	/** Returns whether the given timestamp has an invalid value. */
	public static boolean isInvalidTimestamp(long timestamp) {
		// Zero and negative values count as invalid.
		return timestamp <= 0;
	}


	/** Returns the parameter. */
	public String getParameter() {
		return parameter;
	}

	/** Returns the isRollbackRelevant flag. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Returns the isCritical flag. */
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Returns true if the given job has the same trigger, scheduling commit and input delta names. The state and
	 * output are not compared here
	 */
	public boolean hasSameInput(JobDescriptor job) {
		// Pair order matters: the same input deltas added in another order do not count as the
		// same input.
		return triggerType == job.triggerType && triggerName.equals(job.triggerName)
				&& Objects.equals(schedulingCommit, job.schedulingCommit)
				&& inputDeltaNames.equals(job.inputDeltaNames);
	}
}
