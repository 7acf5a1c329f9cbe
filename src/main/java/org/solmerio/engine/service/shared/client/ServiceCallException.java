package org.solmerio.engine.service.shared.client;

/** Thrown if a call to a remote service fails. */
public class ServiceCallException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		// Keeps the underlying IOException or client setup failure as the cause.
		super(message, cause);
	}
}
