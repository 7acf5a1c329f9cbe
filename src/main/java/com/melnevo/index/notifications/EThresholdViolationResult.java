package com.melnevo.index.notifications;

/** Whether a metric value violates a threshold at one point in time. */
public enum EThresholdViolationResult {

	/** The threshold is not violated (or the values were not available). */
	NO_VIOLATION,

	/** The threshold is violated. */
	VIOLATION;
}
