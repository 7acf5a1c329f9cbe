/*
 * Defines a per-category findings count that reads its value from the counter-set metric
 * registered by FindingsCountForAllCategoriesMetric rather than from its own index. At
 * registration it builds a counter-set value-size source over that metric's id, restricted to one
 * category name, and registers the result as a summed numeric metric. The id, name and description
 * are derived from the reference count metric and the category at construction, and whether the
 * metric is hidden is also fixed then.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A specific instance of the {@link FindingsCountForAllCategoriesMetric} base
 * metric, configured for a single category.
 */
public class FindingsCountForSingleCategoryMetric extends FindingsCountMetric {

	/** The category. */
	private final String categoryName;

	/** ID of the {@link FindingsCountForAllCategoriesMetric}. */
	private final String findingsCountForAllCategoriesId;

	/** Whether this metric shall be registered hidden. */
	private final boolean createHiddenMetric;

	/** Constructor. */
	public FindingsCountForSingleCategoryMetric(
			String findingsCountForAllCategoriesId,
			FindingsCountMetric referenceMetric, String categoryName,
			boolean createHiddenMetric, ETrafficLightColor color) {
		// The super constructor fills id, name and description from the color alone; these fields
		// are overwritten below.
		super(color);
		this.findingsCountForAllCategoriesId = findingsCountForAllCategoriesId;
		this.categoryName = categoryName;
		this.createHiddenMetric = createHiddenMetric;

		// Replaces the color-based id set by the super constructor with one derived from the
		// reference metric's id and the category name.
		id = generateIdFromName(referenceMetric.getId(), categoryName);
		// For category "Security" the name becomes "Number of Findings in Security" followed by
		// the color suffix that getColorString produces.
		name = "Number of Findings in " + categoryName
				+ MetricNames.getColorString(color, " (", ")", true);
		description = referenceMetric.getDescription() + " in the quality indicator "
				+ categoryName;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// The source depends on the metric with id findingsCountForAllCategoriesId, which
		// FindingsCountForAllCategoriesMetric registers as a hidden COUNTER_SET, and takes the
		// size of this category's entry in it.
		IMetricSource metricSource = schema.createCounterSetValueSizeMetricSource(
				findingsCountForAllCategoriesId, new String[] { categoryName });
		schema.addMetric(id, metricSource, getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				createProperties(createHiddenMetric));
	}

	/**
	 * Create the given {@link EMetricProperty}s for a {@link MetricDirectorySchemaEntry}. 
	 */
	private static EMetricProperty[] createProperties(boolean hidden) {
		// An empty array means no properties, so a non-hidden metric is registered as visible.
		if (hidden) {
			return new EMetricProperty[] { EMetricProperty.HIDDEN };
		}

		return new EMetricProperty[] {};
	}

}
