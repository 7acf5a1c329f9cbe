package org.solmerio.engine.index.configuration;

/** Thrown if a project cannot be configured or created as requested. */
public class ProjectConfigurationException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ProjectConfigurationException(Throwable cause) {
		// Java takes the cause's toString() as the message here, or null if the cause is null.
		super(cause);
	}
}
