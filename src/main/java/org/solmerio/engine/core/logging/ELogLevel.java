package org.solmerio.engine.core.logging;

import org.apache.log4j.Level;

/**
 * Log levels, ordered by severity.
 */
public enum ELogLevel {

	/** Debug output. */
	DEBUG(Level.DEBUG),

	/** Information. */
	INFO(Level.INFO),

	/** Warning. */
	WARN(Level.WARN),

	/** Error. */
	ERROR(Level.ERROR),

	/** Fatal error. */
	FATAL(Level.FATAL),

	/** No logging at all. */
	OFF(Level.OFF);

	/** The corresponding log4j level. */
	private final Level log4jLevel;

	/** Constructor. */
	ELogLevel(Level log4jLevel) {
		// The constants are declared from least to most severe; CollectingLogger filters by this
		// declaration order, so reordering changes what it keeps.
		this.log4jLevel = log4jLevel;
	}

	/** Returns the corresponding log4j level. */
	public Level getLog4jLevel() {
		return log4jLevel;
	}
}
