package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base findings count metric for all categories. This will register a metric
 * with a metadata type derived from that of the reference metric, yet allow to
 * registering metrics for a _subset_ of the categories.
 */
public class FindingsCountForAllCategoriesMetric extends FindingsMetricBase {

	/** Reference metric. */
	private FindingsCountMetric referenceMetric;

	/** Constructor. */
	public FindingsCountForAllCategoriesMetric(
			FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		this.referenceMetric = referenceMetric;
		this.color = color;

		// The id is derived from the reference id, so every color variant gets its own
		// "-by-category" metric.
		id = referenceMetric.getId() + "-by-category";
		String colorInParens = MetricNames.getColorString(color, " (", ")",
				true);
		name = "Number of Findings by Category" + colorInParens;

		description = referenceMetric.getDescription() + " by category";
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// One hidden COUNTER_SET metric holds counts per category; UNION aggregation merges the
		// category sets of child elements. The visible per-category metrics read from it.
		schema.addMetric(id, schema.createMetricIndexSource(id), name,
				description, EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION,
				EMetricProperty.HIDDEN);
	}

	/**
	 * Creates and returns metric for number of found findings in given category.
	 */
	public FindingsCountMetric createFindingsCountMetricForCategory(
			String categoryName, boolean createHiddenMetric) {
		// Passing this id lets the single-category metric take its value from this counter set
		// rather than from a separate index.
		return new FindingsCountForSingleCategoryMetric(id, referenceMetric,
				categoryName, createHiddenMetric, color);
	}

	/**
	 * Creates and returns metric for the findings density in given category.
	 */
	public FindingsDensityMetric createFindingsDensityMetricForCategory(
			String categoryName) {
		// Density metrics built here are always based on a non-hidden count metric.
		return new FindingsDensityForSingleCategoryMetric(
				createFindingsCountMetricForCategory(categoryName, false),
				categoryName, color);
	}
}
