package org.solmerio.engine.core.driver.error;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Error of the driver, with its kind and location.
 */
public class DriverException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** The kind of error. */
	private final EDriverExceptionType type;

	/** Constructor. */
	public DriverException(EDriverExceptionType type, String message, ErrorLocation location) {
		// The location is only kept in the message text, e.g. "Unknown name (at file
		// blocks/a.xml)".
		super(message + " (at " + location + ")");
		this.type = type;
	}

	/** Returns the kind of error. */
	public EDriverExceptionType getType() {
		return type;
	}
}
