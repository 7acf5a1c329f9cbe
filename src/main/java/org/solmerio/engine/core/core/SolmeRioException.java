package org.solmerio.engine.core.core;

/**
 * Base class of the checked exceptions of the engine (processors, storage, services).
 */
public class SolmeRioException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor with message. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor with cause. */
	public SolmeRioException(Throwable cause) {
		// With only a cause, the message is taken from the cause's toString when the cause is not
		// null.
		super(cause);
	}

	/** Constructor with message and cause. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}
}
