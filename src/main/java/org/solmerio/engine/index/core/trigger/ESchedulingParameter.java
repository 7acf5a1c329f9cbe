package org.solmerio.engine.index.core.trigger;

/**
 * Supported scheduling parameters
 */
public enum ESchedulingParameter {

	/** Maximum number of modifications expected for this trigger */
	MAX_DELTA_SIZE("maxDeltaSize"),

	/**
	 * Period in seconds in which this trigger should be run regardless of input
	 * deltas
	 */
	PERIOD_SECONDS("periodSeconds"),

	/** Filter used for generating output deltas */
	DELTA_FILTER("deltaFilter"),

	/** Concurrency setting for this trigger */
	CONCURRENCY("concurrency"),

	/** Expected cost of this trigger */
	COST("cost"),

	/**
	 * Flag indicating whether to trigger should be run to exhaustion (see
	 * {@link ITrigger#isRunToExhaustion()})
	 */
	RUN_TO_EXHAUSTION("runToExhaustion"),

	/** @see ITrigger#isMergeInputDeltas() */
	MERGE_INPUT_DELTAS("mergeInputDeltas"),

	/** @see ITrigger#isRescheduleOnError() */
	RESCHEDULE_ON_ERROR("rescheduleOnError"),

	/** @see BlockTrigger#isRollbackRelevant() */
	IGNORE_FOR_ROLLBACK("ignoreForRollback"),

	/** Flag indicating that the trigger runs with low priority. */
	LOW_PRIO("lowPrio");

	/** Name of the parameter */
	private final String parameterName;

	/** Constructor */
	private ESchedulingParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	/** Return name of the parameter */
	public String getParameterName() {
		return parameterName;
	}

	/** Returns the associated parameter with the given name. */
	public static ESchedulingParameter getParameter(String parameterName) {
		// This is a linear, case-sensitive match on the parameter name. It returns null when
		// nothing matches (including for null input), and BlockTrigger turns that into a
		// compilation error.
		for (ESchedulingParameter value : values()) {
			if (value.parameterName.equals(parameterName)) {
				return value;
			}
		}
		return null;
	}

}
