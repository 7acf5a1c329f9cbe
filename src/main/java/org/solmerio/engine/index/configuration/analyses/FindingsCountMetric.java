package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Findings count metric base configuration.
 */
public class FindingsCountMetric extends FindingsMetricBase {

	/** Base name. */
	public static final String BASE_NAME = "Number of Findings";

	/** Base description. */
	private static final String BASE_DESCRIPTION = "The number of %sfindings";

	/** Constructor. */
	public FindingsCountMetric(ETrafficLightColor color) {
		this.color = color;

		// Color is part of the id so each colored variant is a distinct metric.
		id = generateIdFromName(BASE_NAME, MetricNames.getColorString(color));
		name = BASE_NAME + MetricNames.getColorString(color, " (", ")", true);
		// The color string keeps its trailing space, so the "%s" slot reads, for example, "The
		// number of <color> findings" and collapses to "The number of findings" with no color.
		description = String.format(BASE_DESCRIPTION, MetricNames.getColorString(color, "", " "));
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(),
				getDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/**
	 * Creates and returns a {@link FindingsDensityMetric} based on the findings metric.
	 */
	public FindingsDensityMetric deriveDensityMetric() {
		return new FindingsDensityMetric(this, color);
	}

	/**
	 * Creates and returns a {@link FindingsCountForAllCategoriesMetric} based on
	 * the findings metric.
	 */
	public FindingsCountForAllCategoriesMetric deriveFindingsCountForAllCategoriesMetric() {
		return new FindingsCountForAllCategoriesMetric(this, color);
	}
}
