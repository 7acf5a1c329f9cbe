package org.solmerio.engine.service.error;

import javax.servlet.http.HttpServletResponse;

/** Exception for requests whose preconditions on the server are not met (HTTP 412). */
public class PreconditionFailedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		// Both constructors fix the status to 412. A caller cannot override it.
		super(message, HttpServletResponse.SC_PRECONDITION_FAILED);
	}

	/** Constructor. */
	public PreconditionFailedException(String message, Throwable cause) {
		super(message, cause, HttpServletResponse.SC_PRECONDITION_FAILED);
	}
}
