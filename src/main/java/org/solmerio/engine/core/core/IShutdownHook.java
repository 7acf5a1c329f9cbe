package org.solmerio.engine.core.core;

/**
 * Action run when the execution of a block ends.
 */
public interface IShutdownHook {

	/** Performs the shutdown action. */
	void performShutdown();
}
