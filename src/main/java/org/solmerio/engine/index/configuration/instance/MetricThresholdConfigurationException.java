package org.solmerio.engine.index.configuration.instance;

/** Thrown if a metric threshold configuration is invalid. */
public class MetricThresholdConfigurationException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThresholdConfigurationException(String message) {
		// It is checked, so code building or validating configurations must handle invalid input
		// explicitly.
		super(message);
	}
}
