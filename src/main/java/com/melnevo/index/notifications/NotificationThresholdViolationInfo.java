package com.melnevo.index.notifications;

/** Result of comparing the threshold violation of the previous and the current commit. */
public class NotificationThresholdViolationInfo {

	/** How the violation changed. */
	private final ENotificationThresholdViolationResult result;

	/** The metric value at the previous commit (may be null). */
	private final Double previousValue;

	/** The threshold at the previous commit (may be null). */
	private final Double previousThreshold;

	/** The metric value at the current commit (may be null). */
	private final Double currentValue;

	/** The threshold at the current commit (may be null). */
	private final Double currentThreshold;

	/** Constructor. */
	public NotificationThresholdViolationInfo(ENotificationThresholdViolationResult result, Double previousValue,
			Double previousThreshold, Double currentValue, Double currentThreshold) {
		// The values are stored as given and are not checked against the result.
		this.result = result;
		this.previousValue = previousValue;
		this.previousThreshold = previousThreshold;
		this.currentValue = currentValue;
		this.currentThreshold = currentThreshold;
	}

	/** Creates an info for a rule that does not apply. */
	public static NotificationThresholdViolationInfo createNoMatchInfo() {
		// NO_MATCH makes isViolated false, so callers report nothing for this info.
		return new NotificationThresholdViolationInfo(ENotificationThresholdViolationResult.NO_MATCH, null, null, null,
				null);
	}

	/** Returns how the violation changed. */
	public ENotificationThresholdViolationResult getResult() {
		return result;
	}

	/** Returns whether the threshold became violated with the current commit. */
	public boolean isViolated() {
		// RESOLVED also returns false, so only thresholds that newly became violated are reported.
		return result == ENotificationThresholdViolationResult.VIOLATED;
	}

	/** Returns the metric value at the previous commit (may be null). */
	public Double getPreviousValue() {
		return previousValue;
	}

	/** Returns the threshold at the previous commit (may be null). */
	public Double getPreviousThreshold() {
		return previousThreshold;
	}

	/** Returns the metric value at the current commit (may be null). */
	public Double getCurrentValue() {
		return currentValue;
	}

	/** Returns the threshold at the current commit (may be null). */
	public Double getCurrentThreshold() {
		return currentThreshold;
	}
}
