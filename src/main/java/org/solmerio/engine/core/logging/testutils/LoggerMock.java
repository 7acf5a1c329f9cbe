package org.solmerio.engine.core.logging.testutils;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Logger that discards all messages, for running code that needs a logger outside of a processor.
 */
public class LoggerMock implements ISolmeRioLogger {

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message, Throwable throwable) {
		// discarded
	}
}
