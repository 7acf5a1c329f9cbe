package org.solmerio.engine.index.configuration.analyses;

import java.util.Locale;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The findings metrics of every project and helpers for naming colored metric variants. */
public class MetricNames {

	/** Number of all findings. */
	public static final FindingsCountMetric FINDINGS_COUNT = new FindingsCountMetric(null);

	/** Number of red findings. */
	public static final FindingsCountMetric FINDINGS_COUNT_RED = new FindingsCountMetric(ETrafficLightColor.RED);

	/** Number of yellow findings. */
	public static final FindingsCountMetric FINDINGS_COUNT_YELLOW = new FindingsCountMetric(ETrafficLightColor.YELLOW);

	/** Density of all findings. */
	public static final FindingsDensityMetric FINDINGS_DENSITY = FINDINGS_COUNT.deriveDensityMetric();

	/** Density of red findings. */
	public static final FindingsDensityMetric FINDINGS_DENSITY_RED = FINDINGS_COUNT_RED.deriveDensityMetric();

	/** Density of yellow findings. */
	public static final FindingsDensityMetric FINDINGS_DENSITY_YELLOW = FINDINGS_COUNT_YELLOW.deriveDensityMetric();

	/** Returns the lower case color name (empty for null). */
	public static String getColorString(ETrafficLightColor color) {
		// RED gives "red" and YELLOW gives "yellow".
		return getColorString(color, "", "");
	}

	/** Returns the lower case color name with prefix and suffix (empty for null). */
	public static String getColorString(ETrafficLightColor color, String prefix, String suffix) {
		return getColorString(color, prefix, suffix, false);
	}

	/**
	 * Returns the color name with prefix and suffix, capitalized if requested,
	 * e.g. " (Red)". Returns the empty string for null.
	 */
	public static String getColorString(ETrafficLightColor color, String prefix, String suffix, boolean capitalize) {
		// Null stands for all findings. Prefix and suffix are dropped too, so uncolored metric
		// names get no decoration.
		if (color == null) {
			return "";
		}
		// The English locale keeps the name independent of the default locale.
		String colorName = color.name().toLowerCase(Locale.ENGLISH);
		if (capitalize) {
			// Only the first letter is raised, e.g. RED becomes "Red". Enum names are never empty,
			// so charAt(0) is safe.
			colorName = Character.toUpperCase(colorName.charAt(0)) + colorName.substring(1);
		}
		// For example, (RED, " (", ")", true) gives " (Red)".
		return prefix + colorName + suffix;
	}
}
