package org.solmerio.engine.index.run;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Daemon thread that regularly records the state (memory, threads) of the current process in the
 * {@link ProcessInfoIndex}.
 */
public class ProcessInfoReporter extends Thread {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ProcessInfoReporter.class);

	/** Interval between two reports. */
	private static final long REPORT_INTERVAL_MILLIS = 10_000;

	/** The name of the reported process (key in the index). */
	private final String processName;

	/** The index to report to. */
	private final ProcessInfoIndex infoIndex;

	/** Constructor. */
	private ProcessInfoReporter(String processName, ProcessInfoIndex infoIndex) {
		super("Process info reporter for " + processName);
		this.processName = processName;
		this.infoIndex = infoIndex;
		// A daemon thread does not keep the JVM alive, so the reporter needs no explicit stop at
		// shutdown.
		setDaemon(true);
	}

	/** Starts a reporter thread for the process and returns it. */
	public static ProcessInfoReporter startThread(String processName, ProcessInfoIndex infoIndex) {
		ProcessInfoReporter reporter = new ProcessInfoReporter(processName, infoIndex);
		reporter.start();
		return reporter;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				// The first record is written right after start, then one every 10 seconds.
				infoIndex.recordCurrentState(processName);
			} catch (StorageException e) {
				// A storage failure is logged and the loop goes on. The next attempt follows after
				// the usual interval.
				LOGGER.warn("Could not record process info of " + processName + ": " + e.getMessage(), e);
			}
			ThreadUtils.sleep(REPORT_INTERVAL_MILLIS);
		}
	}
}
