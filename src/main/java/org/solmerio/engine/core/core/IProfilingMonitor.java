package org.solmerio.engine.core.core;

/**
 * Measures the time spent in named sections of processor work.
 */
public interface IProfilingMonitor {

	/** Starts measuring the section. */
	void startProfiling(String section);

	/** Stops measuring the section. */
	void stopProfiling(String section);
}
