/*
 * Narrows the findings density to a single category. The super constructor stores the base count
 * metric and checks its color, then the id, raw id, names and descriptions are overwritten with
 * text specific to the category. Registration is inherited, so the category count is divided by
 * "loc" and normalized per 1,000 lines.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * An instance of the {@link FindingsDensityMetric} applied for a single
 * category.
 */
public class FindingsDensityForSingleCategoryMetric extends FindingsDensityMetric {

	/** Constructor. */
	public FindingsDensityForSingleCategoryMetric(FindingsCountMetric baseMetric,
			String categoryName, ETrafficLightColor color) {
		super(baseMetric, color);

		id = generateIdFromName(BASE_NAME, MetricNames.getColorString(color),
				categoryName);
		rawId = id + RAW_SUFFIX;

		String colorInParens = MetricNames.getColorString(color, " (", ")",
				true);
		name = BASE_NAME + " in " + categoryName + colorInParens;
		rawName = "Raw " + BASE_NAME + " in " + categoryName + colorInParens;

		String colorWithSpace = MetricNames.getColorString(color, " ", "");
		// BASE_DESCRIPTION has one placeholder for the color, and the appended text adds a second
		// placeholder for the category.
		description = String.format(BASE_DESCRIPTION + " in the quality indicator %s",
				colorWithSpace, categoryName);
		rawDescription = "The number of" + colorWithSpace + " findings in the quality indicator "
				+ categoryName + " per line of code";
	}
}
