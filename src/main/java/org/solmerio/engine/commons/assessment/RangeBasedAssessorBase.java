package org.solmerio.engine.commons.assessment;

import java.io.Serializable;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class for assessors that map numeric values to colors by value ranges.
 * The first range containing a value determines its color.
 */
public abstract class RangeBasedAssessorBase {

	/** A range of values (bounds inclusive) with the color assigned to it. */
	public static class AssessedRange implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1;

		/** The lower bound (inclusive). */
		private final double lower;

		/** The upper bound (inclusive). */
		private final double upper;

		/** The color. */
		private final ETrafficLightColor color;

		/** Constructor. */
		public AssessedRange(double lower, double upper, ETrafficLightColor color) {
			// The bounds are not checked, and lower > upper makes a range that contains nothing.
			this.lower = lower;
			this.upper = upper;
			this.color = color;
		}

		/** Returns whether the value lies in the range. */
		public boolean contains(double value) {
			// Both bounds are inclusive. NaN lies in no range because every comparison with it is
			// false.
			return lower <= value && value <= upper;
		}

		/** Returns the color. */
		public ETrafficLightColor getColor() {
			return color;
		}
	}
}
