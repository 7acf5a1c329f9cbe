package com.melnevo.index.metrics.assessment;

/** The trend of a metric value compared to its value at a baseline. */
public enum ETrend {

	/** The value got better. */
	BETTER,

	/** The value did not change. */
	UNCHANGED,

	/** The value got worse. */
	WORSE,

	/** No trend available (e.g. no baseline value). */
	NA;

	/**
	 * Returns the trend for the result of comparing baseline and current value,
	 * normalized so that a positive result means the value improved.
	 */
	public static ETrend fromValueComparison(int comparisonResult) {
		// Only the sign counts: a result of 5 and one of 1 both give BETTER, and 0 gives
		// UNCHANGED.
		if (comparisonResult > 0) {
			return BETTER;
		}
		if (comparisonResult < 0) {
			return WORSE;
		}
		return UNCHANGED;
	}
}
