package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Static helper methods for numbers and statistics. */
public final class MathUtils {

	/** No instances. */
	private MathUtils() {
		// utility class
	}

	/** Returns the value limited to the range [lower, upper]. */
	public static int constrainValue(int value, int lower, int upper) {
		// If lower > upper, lower wins: constrainValue(5, 10, 0) returns 10.
		return Math.max(lower, Math.min(upper, value));
	}

	/** Returns the value limited to the range [lower, upper]. */
	public static double constrainValue(double value, double lower, double upper) {
		// A NaN value passes through Math.min and Math.max, so NaN is returned.
		return Math.max(lower, Math.min(upper, value));
	}

	/** Returns the sum of the values (0 if empty). */
	public static double sum(Collection<? extends Number> values) {
		// A null element throws; there is no skipping.
		return values.stream().mapToDouble(Number::doubleValue).sum();
	}

	/** Returns the minimum of the values ({@link Double#NaN} if empty). */
	public static double min(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).min().orElse(Double.NaN);
	}

	/** Returns the maximum of the values ({@link Double#NaN} if empty). */
	public static double max(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).max().orElse(Double.NaN);
	}

	/** Returns the arithmetic mean of the values ({@link Double#NaN} if empty). */
	public static double mean(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).average().orElse(Double.NaN);
	}

	/**
	 * Returns the median of the values: the middle value, or the mean of the
	 * two middle values for an even count ({@link Double#NaN} if empty).
	 */
	public static double median(Collection<? extends Number> values) {
		// Sorts a copy, so the caller's collection is untouched. NaN values sort last.
		double[] sorted = values.stream().mapToDouble(Number::doubleValue).sorted().toArray();
		if (sorted.length == 0) {
			return Double.NaN;
		}
		int middle = sorted.length / 2;
		if (sorted.length % 2 == 1) {
			return sorted[middle];
		}
		// Even count: {1, 2, 3, 4} gives middle 2 and (2 + 3) / 2 = 2.5.
		return (sorted[middle - 1] + sorted[middle]) / 2;
	}
}
