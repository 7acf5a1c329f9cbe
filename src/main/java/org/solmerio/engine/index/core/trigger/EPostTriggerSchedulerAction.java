package org.solmerio.engine.index.core.trigger;

/**
 * What the scheduler does after a trigger's job completed.
 */
public enum EPostTriggerSchedulerAction {

	/** Nothing special. */
	NONE,

	/** Deletes the project. */
	DELETE_PROJECT,

	/** Discards the scheduled jobs of the project that are not needed anymore. */
	DISCARD_PENDING_FUTURE_JOBS,

	/** Clears the project's data and analyses it again. */
	REANALYZE_PROJECT
}
