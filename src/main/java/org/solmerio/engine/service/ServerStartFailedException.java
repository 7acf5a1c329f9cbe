package org.solmerio.engine.service;

/** Thrown if the HTTP server could not be started. */
public class ServerStartFailedException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServerStartFailedException(Throwable cause) {
		// The cause's message is copied into this message, so the cause must not be null; it is
		// also kept as the cause.
		super("Starting the server failed: " + cause.getMessage(), cause);
	}
}
