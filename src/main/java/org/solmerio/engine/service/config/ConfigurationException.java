package org.solmerio.engine.service.config;

/** Thrown for invalid server configurations. */
public class ConfigurationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConfigurationException(String message) {
		// Only a message is kept; this exception never carries a cause.
		super(message);
	}
}
