/*
 * Registers the size, last-change and findings metrics in a project's code metric schema, along
 * with the trigger that fills the size values. Because isCoreConfiguration returns true,
 * ConfigurationTemplate.getExecutedConfigurations takes this configuration as a root for every
 * selection.
 */
package org.solmerio.engine.index.configuration.analyses;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.metrics.SizeMetricsSynchronizer;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Registers the basic code metrics of every project (size and last change, written by the
 * {@link SizeMetricsSynchronizer}) and
 * the findings metrics (counts, counts per category and densities for all,
 * red and yellow findings) in the code metric schema.
 */
public class CoreMetricConfiguration extends AnalysisConfigurationBase {

	/** ID of the lines of code metric (used by the findings densities). */
	public static final String LOC_METRIC_ID = "loc";

	/** Constructor. */
	public CoreMetricConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// No quality indicators are added. Registering the same instance twice is harmless,
		// because registerConfiguration compares by identity and ignores known entries.
		template.registerConfiguration(this);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// Size metrics use SUM, so a directory holding files with 10 and 30 lines of code reports
		// 40.
		schema.addNumericMetric("files", "Files", "The number of files", EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);
		schema.addNumericMetric(LOC_METRIC_ID, "Lines of Code", "The number of lines including comments and blanks",
				EAggregation.SUM, EMetricProperty.SIZE_METRIC);
		schema.addNumericMetric("sloc", "Source Lines of Code",
				"The number of lines without comments and blank lines", EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);
		// Creates the trigger that runs SizeMetricsSynchronizer, marked for parallel execution.
		proxy.createTrigger(new TriggerBuilder(SizeMetricsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		// Unlike the size metrics, last-change is a timestamp aggregated with MAX, so a directory
		// reports its most recent change rather than a sum.
		schema.addMetric("last-change", schema.createMetricIndexSource("last-change"), "Last Change Date",
				"The time of the latest change", EMetricValueType.TIMESTAMP, EAggregation.MAX,
				EMetricProperty.QUALITY_NEUTRAL);

		// Runs for ALL, RED and YELLOW. ALL passes a null color, which FindingsMetricBase treats
		// as counting all findings.
		for (EMetricCategory category : EMetricCategory.values()) {
			FindingsCountMetric countMetric = new FindingsCountMetric(category.getTrafficLightColor());
			countMetric.registerInSchema(schema);
			// This summary metric's ID matches EMetricCategory.getFindingsSummaryId, which derives
			// it the same way from the category's own count metric.
			countMetric.deriveFindingsCountForAllCategoriesMetric().registerInSchema(schema);
			countMetric.deriveDensityMetric().registerInSchema(schema);
		}
	}
}
