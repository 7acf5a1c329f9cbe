package org.solmerio.engine.service.error;

/**
 * Exception thrown by services. It carries the HTTP response code that is
 * sent to the client.
 */
public class ServiceException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The HTTP response code. */
	private final int httpResponseCode;

	/** Constructor. */
	public ServiceException(String message, int httpResponseCode) {
		super(message);
		// The code is set once and never changes afterwards. It is not checked here, so any int is
		// accepted and later sent as the status.
		this.httpResponseCode = httpResponseCode;
	}

	/** Constructor. */
	public ServiceException(String message, Throwable cause, int httpResponseCode) {
		super(message, cause);
		this.httpResponseCode = httpResponseCode;
	}

	/** Returns the HTTP response code. */
	public int getHttpResponseCode() {
		return httpResponseCode;
	}
}
