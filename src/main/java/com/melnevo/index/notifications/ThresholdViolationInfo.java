package com.melnevo.index.notifications;

/** Result of checking a metric value against a threshold at one point in time. */
public class ThresholdViolationInfo {

	/** Whether the threshold is violated. */
	private EThresholdViolationResult result;

	/** The metric value (may be null if not available). */
	private final Double value;

	/** The threshold (may be null if not available). */
	private final Double threshold;

	/** Constructor. */
	public ThresholdViolationInfo(EThresholdViolationResult result, Double value, Double threshold) {
		this.result = result;
		this.value = value;
		this.threshold = threshold;
	}

	/** Creates an info for a missing value or threshold, which counts as no violation. */
	public static ThresholdViolationInfo createNoViolationInfo() {
		// Compared with an earlier VIOLATION, this info yields RESOLVED, so a vanished value
		// counts as resolved.
		return new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION, null, null);
	}

	/** Sets whether the threshold is violated. */
	public void setViolated(boolean violated) {
		// Only the result can change. The value and threshold stay as they were built.
		if (violated) {
			result = EThresholdViolationResult.VIOLATION;
		} else {
			result = EThresholdViolationResult.NO_VIOLATION;
		}
	}

	/** Returns whether the threshold is violated. */
	public EThresholdViolationResult getResult() {
		return result;
	}

	/** Returns the metric value (may be null). */
	public Double getValue() {
		return value;
	}

	/** Returns the threshold (may be null). */
	public Double getThreshold() {
		return threshold;
	}
}
