package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Thrown if a connector configuration is invalid (e.g. the server cannot be
 * reached). Being a {@link ProjectConfigurationException}, it fails the
 * configuration of the project.
 */
public class ConnectorValidationException extends ProjectConfigurationException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		// Extending ProjectConfigurationException lets callers that already catch it handle
		// connector failures without another catch block.
		super(message);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ConnectorValidationException(Throwable cause) {
		super(cause);
	}
}
