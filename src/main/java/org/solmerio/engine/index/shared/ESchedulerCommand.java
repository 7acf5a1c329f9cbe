package org.solmerio.engine.index.shared;

/** Commands that can be sent to the scheduler. */
public enum ESchedulerCommand {

	/** Reloads the triggers and the state. */
	RELOAD,

	/** Forces a restart of the scheduler. */
	FORCE_RESTART
}
