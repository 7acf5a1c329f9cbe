package org.solmerio.engine.index.configuration.model;

/**
 * Represents two numeric thresholds. The lower threshold is displayed in yellow
 * in the user interface and the upper one in red.
 */
public class NumericThresholds {

	/** The lower ("yellow") threshold */
	private double yellowThreshold;

	/** The upper ("red") threshold */
	private double redThreshold;

	/** Constructor. */
	public NumericThresholds(double yellowThreshold, double redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** Returns the lower ("yellow") threshold */
	public double getYellowThreshold() {
		return yellowThreshold;
	}

	/** Returns the upper ("red") threshold */
	public double getRedThreshold() {
		return redThreshold;
	}

	/** Multiplies the thresholds by the given factor */
	public void multiply(double factor) {
		// Both thresholds are scaled in place, so their order is kept for positive factors. For
		// example, 10 and 20 times 1.5 become 15 and 30.
		yellowThreshold *= factor;
		redThreshold *= factor;
	}

}
