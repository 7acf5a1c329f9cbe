package org.solmerio.engine.core.logging;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Logger of processors and services.
 */
public interface ISolmeRioLogger extends ILogger {

	/** Logs the message at the level. */
	void log(ELogLevel level, Object message);

	/** Logs the message with the exception at the level. */
	void log(ELogLevel level, Object message, Throwable throwable);

	/** Logs at level {@link ELogLevel#DEBUG}. */
	@Override
	default void debug(Object message) {
		// Implementations supply only the two log methods; every ILogger level method is routed
		// through them, so filtering there covers these calls too.
		log(ELogLevel.DEBUG, message);
	}

	/** Logs at level {@link ELogLevel#DEBUG}. */
	@Override
	default void debug(Object message, Throwable throwable) {
		// Calls with an exception go to the three-argument log, which keeps the throwable separate
		// from the message.
		log(ELogLevel.DEBUG, message, throwable);
	}

	/** Logs at level {@link ELogLevel#INFO}. */
	@Override
	default void info(Object message) {
		log(ELogLevel.INFO, message);
	}

	/** Logs at level {@link ELogLevel#WARN}. */
	@Override
	default void warn(Object message) {
		log(ELogLevel.WARN, message);
	}

	/** Logs at level {@link ELogLevel#WARN}. */
	@Override
	default void warn(Object message, Throwable throwable) {
		log(ELogLevel.WARN, message, throwable);
	}

	/** Logs at level {@link ELogLevel#ERROR}. */
	@Override
	default void error(Object message) {
		log(ELogLevel.ERROR, message);
	}

	/** Logs at level {@link ELogLevel#ERROR}. */
	@Override
	default void error(Object message, Throwable throwable) {
		log(ELogLevel.ERROR, message, throwable);
	}

}
