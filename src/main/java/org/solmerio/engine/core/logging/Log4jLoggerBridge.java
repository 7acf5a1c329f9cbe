package org.solmerio.engine.core.logging;

import org.apache.log4j.Logger;

/**
 * Passes the messages on to a log4j logger.
 */
public class Log4jLoggerBridge implements ISolmeRioLogger {

	/** The log4j logger. */
	private final Logger logger;

	/** Constructor. */
	public Log4jLoggerBridge(Logger logger) {
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		// The level mapping lives in ELogLevel, so a new level needs only its enum entry, not a
		// change here.
		logger.log(level.getLog4jLevel(), message);
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message, Throwable throwable) {
		logger.log(level.getLog4jLevel(), message, throwable);
	}
}
