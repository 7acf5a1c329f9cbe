package org.solmerio.engine.core.core;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * The environment of a running processor.
 */
public interface ISolmeRioProcessorInfo {

	/** Returns the logger of the processor. */
	ISolmeRioLogger getLogger();

	/** Returns the profiling monitor. */
	IProfilingMonitor getProfilingMonitor();

	/**
	 * Returns a file in the temporary directory of the processor: the child named suffix of the directory named
	 * prefix (either may be empty). Fails with an {@link java.io.UncheckedIOException} if the file cannot be resolved.
	 */
	CanonicalFile getTempFile(String prefix, String suffix);

	/**
	 * Registers an action to run when the execution ends.
	 *
	 * @param runFirst
	 *            whether the hook runs before the hooks registered earlier (otherwise after them).
	 */
	void registerShutdownHook(IShutdownHook hook, boolean runFirst);
}
