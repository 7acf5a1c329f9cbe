package org.solmerio.engine.core.driver;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.logging.SolmeRioLoggingEvent;

/**
 * Observes the execution of a block: receives the logging events and provides the profiling monitor of the
 * processors.
 */
public abstract class SolmeRioInstrumentation {

	/** Called for each message logged during the execution. */
	public abstract void eventLogged(SolmeRioLoggingEvent event);

	/** Returns the profiling monitor for the processors (null for none). */
	public abstract IProfilingMonitor getProfilingMonitor();
}
