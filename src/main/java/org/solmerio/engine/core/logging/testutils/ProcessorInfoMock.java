package org.solmerio.engine.core.logging.testutils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Processor environment for running a processor outside of the driver: messages are discarded, nothing is profiled,
 * temporary files are in the system's temporary directory and shutdown hooks are not run (there is no end of
 * execution).
 */
public class ProcessorInfoMock implements ISolmeRioProcessorInfo {

	/** {@inheritDoc} */
	@Override
	public ISolmeRioLogger getLogger() {
		// A fresh discarding logger per call; nothing is kept between calls.
		return new LoggerMock();
	}

	/** {@inheritDoc} */
	@Override
	public IProfilingMonitor getProfilingMonitor() {
		// A new no-op monitor per call, so start and stop calls need not be paired.
		return new IProfilingMonitor() {
			@Override
			public void startProfiling(String section) {
				// not profiled
			}

			@Override
			public void stopProfiling(String section) {
				// not profiled
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public CanonicalFile getTempFile(String prefix, String suffix) {
		try {
			// The name depends only on prefix and suffix, so equal arguments give the same file,
			// not a fresh one.
			return new CanonicalFile(new File(System.getProperty("java.io.tmpdir"), prefix), suffix);
		} catch (IOException e) {
			// This override declares no checked exception, so the IOException is wrapped.
			throw new UncheckedIOException(e);
		}
	}

	/** The hook is dropped, as there is no end of execution. */
	@Override
	public void registerShutdownHook(IShutdownHook hook, boolean runFirst) {
		// not run
	}
}
