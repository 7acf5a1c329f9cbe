/*
 * Defines line and branch test coverage metrics. configureProject handles each enabled metric
 * separately, adding two hidden count metrics, a ratio of them and a synchronizer trigger.
 * registerQualityIndicators registers a "Test Coverage" group only when a test-coverage tool is
 * present, and adds branch coverage only for the tools listed as providing it.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The configuration for the test coverage indices. */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	/**
	 * Key of the derived line coverage ratio metric in the code metric schema.
	 */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";
	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	/**
	 * The tools for which registerQualityIndicators adds the branch coverage metric to the group.
	 */
	public static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(EAnalysisTool.CTC_TESTCOVERAGE,
			EAnalysisTool.BULLSEYE_TESTCOVERAGE,
			EAnalysisTool.JACOCO);

	private final MetricDescriptor lineCoverageMetric = new MetricDescriptor("Line Coverage", "The relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.");

	private final MetricDescriptor branchCoverageMetric = new MetricDescriptor("Branch Coverage",
			"The relative amount of coverable branches covered by at least one test.",
			false);

	/** Constructor. */
	public TestCoverageConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The two metrics are checked independently, so either can be enabled without the other.
		if (lineCoverageMetric.isMetricEnabled()) {
			enableLineCoverageMetricSchema(proxy);
		}
		if (branchCoverageMetric.isMetricEnabled()) {
			enableBranchCoverageMetricSchema(proxy);
		}
	}

	/** Enables the metric schema and the synchronizer for the test line coverage metric. */
	protected void enableLineCoverageMetricSchema(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Line coverage is built from the "test-coverable-lines" and "test-covered-lines"
		// partitions, displayed as "Test Coverable Lines" and "Test Covered Lines".
		addCoverageMetricSchema(proxy.getCodeMetricSchema(), lineCoverageMetric, "test-coverable-lines",
				"test-covered-lines", LINE_COVERAGE_METRIC_ID, "Lines");
		proxy.createTrigger(new TriggerBuilder(LineCoverageMetricSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	/** Enables the metric schema and the synchronizer for the test branch coverage metric. */
	protected void enableBranchCoverageMetricSchema(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Same layout as line coverage, but over branch partitions and named "Branches".
		addCoverageMetricSchema(proxy.getCodeMetricSchema(), branchCoverageMetric,
				"test-coverable-branches",
				"test-covered-branches",
				BRANCH_COVERAGE_METRIC_ID,
				"Branches");
		proxy.createTrigger(new TriggerBuilder(BranchCoverageMetricSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	/** Adds metric schema entries for coverage. */
	protected void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricName,
			String volumeName) throws ProjectConfigurationException {
		// The raw counts are hidden numeric metrics with SUM aggregation, so the ratio below is
		// built from these totals.
		schema.addMetric(coverableVolumePartition,
				schema.createMetricIndexSource(coverableVolumePartition),
				"Test Coverable " + volumeName,
				"", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		schema.addMetric(coveredVolumePartition,
				schema.createMetricIndexSource(coveredVolumePartition),
				"Test Covered " + volumeName,
				"", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// Divides covered by coverable, so 30 covered of 40 coverable lines gives 0.75; it is
		// flagged as a ratio where low values are bad.
		schema.addMetric(coverageMetricName,
				schema.createDivisionMetricSource(coveredVolumePartition, coverableVolumePartition, 1.0),
				coverageMetric.getName(), coverageMetric.getDescription(), EMetricValueType.NUMERIC, null,
				EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Without any tool in the test-coverage category, no group or quality indicator is
		// registered.
		if (!containsCoverageTool(tools)) {
			return;
		}

		// Line coverage is always part of the group; branch coverage joins only if one of the
		// listed tools is present.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Test Coverage", lineCoverageMetric);
		if (!CollectionUtils.intersectionSet(tools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
			group.add(branchCoverageMetric);
		}
		template.registerAnalysisGroup(group);

		// The same group is also wrapped in a "Testing" quality indicator template.
		template.registerQualityIndicatorTemplate(new QualityIndicatorTemplate("Testing", group));
	}

	/** Checks whether a coverage tool is present. */
	private static boolean containsCoverageTool(Set<EAnalysisTool> tools) {
		// Any single tool of the test-coverage category is enough.
		return tools.stream().anyMatch(tool -> tool.getCategory() == EAnalysisToolCategory.TEST_COVERAGE);
	}
}
