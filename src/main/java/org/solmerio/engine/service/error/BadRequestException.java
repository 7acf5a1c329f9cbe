/*
 * Represents a malformed request: both constructors pass the message and the servlet status 400 to
 * ServiceException.
 */
package org.solmerio.engine.service.error;

import javax.servlet.http.HttpServletResponse;

/** Exception for malformed requests (HTTP 400). */
public class BadRequestException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message, HttpServletResponse.SC_BAD_REQUEST);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		// Keeps the cause, as when the service base wraps a failed JSON or XML parse, while still
		// reporting 400.
		super(message, cause, HttpServletResponse.SC_BAD_REQUEST);
	}
}
