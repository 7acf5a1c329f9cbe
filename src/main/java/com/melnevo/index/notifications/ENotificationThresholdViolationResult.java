package com.melnevo.index.notifications;

/** How the violation of a threshold changed from the previous to the current commit. */
public enum ENotificationThresholdViolationResult {

	/** Nothing changed: the threshold is still violated or still not violated. */
	NO_MATCH,

	/** The threshold was not violated before and is violated now. */
	VIOLATED,

	/** The threshold was violated before and is not violated any more. */
	RESOLVED;

	/** Determines the change from the previous to the current result. */
	public static ENotificationThresholdViolationResult determineResult(EThresholdViolationResult previous,
			EThresholdViolationResult current) {
		// Equal states give NO_MATCH, so a threshold that stays violated is reported only once, at
		// the commit where it turned.
		if (previous == current) {
			return NO_MATCH;
		}
		if (current == EThresholdViolationResult.VIOLATION) {
			return VIOLATED;
		}
		// This covers VIOLATION followed by NO_VIOLATION, and also a null previous state followed
		// by NO_VIOLATION.
		return RESOLVED;
	}
}
