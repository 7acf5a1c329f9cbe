package org.solmerio.lib.commons.logging;

/** Minimal logging interface, so that code can log without knowing the logging backend. */
public interface ILogger {

	/** Logs a debug message. */
	void debug(Object message);

	/** Logs a debug message with the causing throwable. */
	void debug(Object message, Throwable throwable);

	/** Logs an info message. */
	void info(Object message);

	/** Logs a warning. */
	void warn(Object message);

	/** Logs a warning with the causing throwable. */
	void warn(Object message, Throwable throwable);

	/** Logs an error. */
	void error(Object message);

	/** Logs an error with the causing throwable. */
	void error(Object message, Throwable throwable);
}
