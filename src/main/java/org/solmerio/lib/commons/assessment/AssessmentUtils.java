package org.solmerio.lib.commons.assessment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Static helper methods for {@link Assessment}s. */
public final class AssessmentUtils {

	/** No instances. */
	private AssessmentUtils() {
		// utility class
	}

	/**
	 * Compares by badness: first by the share of red entries, then by the
	 * share of yellow entries. The result is positive if the first assessment
	 * is worse than the second.
	 */
	public static int compareAssessments(Assessment assessment1, Assessment assessment2) {
		// Shares are compared, not counts, so assessments of different sizes can be ranked. An
		// empty assessment has share 0 for every color and ranks least bad.
		int result = Double.compare(getRatio(assessment1, ETrafficLightColor.RED),
				getRatio(assessment2, ETrafficLightColor.RED));
		if (result != 0) {
			return result;
		}
		return Double.compare(getRatio(assessment1, ETrafficLightColor.YELLOW),
				getRatio(assessment2, ETrafficLightColor.YELLOW));
	}

	/**
	 * Formats the change of the color shares from the baseline to the current
	 * assessment in percentage points, e.g. "RED: +5.0%, YELLOW: -2.5%,
	 * GREEN: -2.5%". Unchanged colors are omitted; "0%" if nothing changed.
	 */
	public static String calculateAndFormatDelta(Assessment baseline, Assessment current) {
		List<String> parts = new ArrayList<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			// The change is in percentage points. For example, going from 2 of 10 red (20%) to 5
			// of 20 red (25%) gives +5.0. All colors are checked in declaration order, UNKNOWN
			// included.
			double delta = 100 * (getRatio(current, color) - getRatio(baseline, color));
			// Smaller changes would print as +0.0 or -0.0, so they are dropped.
			if (Math.abs(delta) >= 0.05) {
				// ENGLISH keeps the decimal point independent of the default locale. The plus flag
				// also prints the sign for gains.
				parts.add(String.format(Locale.ENGLISH, "%s: %+.1f%%", color.name(), delta));
			}
		}
		if (parts.isEmpty()) {
			return "0%";
		}
		return String.join(", ", parts);
	}

	/** Returns the share of entries of the color (0 for an empty assessment). */
	private static double getRatio(Assessment assessment, ETrafficLightColor color) {
		int size = assessment.getSize();
		// Without this check, 0.0 / 0 would give NaN.
		if (size == 0) {
			return 0;
		}
		// The cast comes before the division; integer division would give 0 for 1 of 4 instead of
		// 0.25.
		return (double) assessment.getColorFrequency(color) / size;
	}
}
