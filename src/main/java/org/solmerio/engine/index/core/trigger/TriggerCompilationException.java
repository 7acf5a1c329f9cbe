package org.solmerio.engine.index.core.trigger;

/**
 * Thrown if a trigger description can not be turned into a trigger (unknown block, bad parameter, inconsistent store
 * access...).
 */
public class TriggerCompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public TriggerCompilationException(Throwable cause) {
		// As with Exception(Throwable), the message becomes the cause's toString, or null if there
		// is no cause.
		super(cause);
	}

	/** Constructor. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}
}
