package org.solmerio.engine.index.core.trigger;

/**
 * The ways a trigger may run concurrently with other jobs.
 */
public enum ETriggerConcurrency {

	/** The trigger may run in parallel with any other job, including other instances of itself. */
	PARALLEL,

	/** The trigger may not run in parallel with jobs that read or write its output stores. */
	OUTPUT_ISOLATED,

	/** The trigger must run alone in its project. */
	ISOLATED
}
