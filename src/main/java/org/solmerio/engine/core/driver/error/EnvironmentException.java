package org.solmerio.engine.core.driver.error;

/**
 * The environment of a block execution failed (e.g. the thread was interrupted).
 */
public class EnvironmentException extends DriverException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public EnvironmentException(String message, ErrorLocation location) {
		// Always of kind ENVIRONMENT_ERROR; the location ends up in the message.
		super(EDriverExceptionType.ENVIRONMENT_ERROR, message, location);
	}
}
