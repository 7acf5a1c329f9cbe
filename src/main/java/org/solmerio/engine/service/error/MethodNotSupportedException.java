package org.solmerio.engine.service.error;

import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.service.core.HttpQuery;

/** Exception for a HTTP method the service does not support (HTTP 405). */
public class MethodNotSupportedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MethodNotSupportedException(HttpQuery query) {
		// The message is built from the query's method and target, so the query must not be null.
		// The status is always 405.
		super("Method " + query.getMethod() + " is not supported for " + query.getTarget(),
				HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
}
