package org.solmerio.engine.service.error;

import javax.servlet.http.HttpServletResponse;

/** Exception for errors inside the server (HTTP 500). */
public class InternalServiceException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		// Every constructor ends with status 500.
		super(message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/** Constructor using the message of the cause. */
	public InternalServiceException(Throwable cause) {
		// The cause must not be null, because its message is read before anything else. A cause
		// without a message gives a null message.
		this(cause.getMessage(), cause);
	}
}
