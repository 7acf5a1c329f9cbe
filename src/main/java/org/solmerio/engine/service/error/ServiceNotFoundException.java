package org.solmerio.engine.service.error;

import javax.servlet.http.HttpServletResponse;

/** Exception for requests to something that does not exist (HTTP 404). */
public class ServiceNotFoundException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		// The status is always 404, which sendErrorResponse answers with the HTML not-found page
		// rather than the plain text page.
		super(message, HttpServletResponse.SC_NOT_FOUND);
	}
}
