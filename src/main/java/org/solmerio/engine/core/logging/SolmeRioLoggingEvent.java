package org.solmerio.engine.core.logging;

/**
 * A message logged by a processor.
 */
public class SolmeRioLoggingEvent {

	/** Name of the processor. */
	private final String processorName;

	/** The message. */
	private final Object message;

	/** The level. */
	private final ELogLevel level;

	/** The exception logged or null. */
	private final Throwable throwable;

	/** The time of the event (milliseconds). */
	private final long time = System.currentTimeMillis();

	/** Constructor. */
	public SolmeRioLoggingEvent(String processorName, Object message, ELogLevel level, Throwable throwable) {
		// The processor name may be null, as CollectingLogger creates events without one. The time
		// is set when this object is created, and transports copy it.
		this.processorName = processorName;
		this.message = message;
		this.level = level;
		this.throwable = throwable;
	}

	/** Returns the name of the processor. */
	public String getProcessorName() {
		return processorName;
	}

	/** Returns the message. */
	public Object getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the exception logged or null. */
	public Throwable getThrowable() {
		return throwable;
	}

	/** Returns the time of the event. */
	public long getTime() {
		return time;
	}
}
