package org.solmerio.engine.core.logging;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Serializable form of a logging event, for storing logs. The message includes the stack trace of a logged
 * exception.
 */
public class LoggingEventTransport implements Serializable {

	/**
	 * Declared explicitly, so stored instances keep deserializing after recompilation instead of
	 * depending on a computed default.
	 */
	private static final long serialVersionUID = 1L;

	/** Name of the processor. */
	private final String processorName;

	/** The message. */
	private final String message;

	/** The level. */
	private final ELogLevel level;

	/** The time (milliseconds). */
	private final long time;

	/** Constructor. */
	public LoggingEventTransport(String processorName, String message, ELogLevel level, long time) {
		// A null throwable leaves the message unchanged.
		this(processorName, message, null, level, time);
	}

	/** Constructor; the stack trace of the exception (if not null) is appended to the message. */
	public LoggingEventTransport(String processorName, String message, Throwable throwable, ELogLevel level,
			long time) {
		this.processorName = processorName;
		// Only the printed stack trace is kept, not the exception, so the fields are just strings,
		// an enum and a long.
		this.message = messageWithStackTrace(message, throwable);
		this.level = level;
		this.time = time;
	}

	/** Creates the transport of the event. */
	public LoggingEventTransport(SolmeRioLoggingEvent event) {
		// String.valueOf turns a null message into "null".
		this(event.getProcessorName(), String.valueOf(event.getMessage()), event.getThrowable(), event.getLevel(),
				event.getTime());
	}

	/** Returns the message followed by the stack trace of the exception (if not null). */
	private static String messageWithStackTrace(String message, Throwable throwable) {
		if (throwable == null) {
			return message;
		}
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		// The separator is the platform's, so stored messages differ between systems.
		return message + System.lineSeparator() + stackTrace;
	}

	/** Returns the name of the processor. */
	public String getProcessorName() {
		return processorName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return level + " " + processorName + ": " + message;
	}
}
