/*
 * Registers the indexes, triggers and process metric definitions that are set up independently of
 * any particular analysis, all through a single ProjectCreationProxy. configureProject calls
 * stateless static helpers in a fixed sequence: first the repository, resource, system and metric
 * indexes, then the core triggers, then a process-artifact copy of several indexes and triggers,
 * the process metric schema entries, and finally the commit task mapping trigger. The helpers
 * share no state apart from what they register on the proxy. Several indexes get explicit names
 * such as "content", "dir" or "metrics", which the process trigger copies later map to "process-"
 * counterparts through renameIndex.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.DirectoryTimestampsIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndexSynchronizer;
import org.solmerio.engine.index.repository.TimestampCorrectionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndexUpdater;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.PathLookupUpdater;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Configuration for global core index types that are not related to a certain
 * analysis. This configuration is always active, i.e. configuration templates do
 * not ever need to reference it.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** Constructor */
	public CoreConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Returns a constant true, independent of any instance state.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			@SuppressWarnings("unused") Set<ELanguage> languages,
			@SuppressWarnings("unused") Set<EAnalysisTool> tools) {
		// The language and tool sets are ignored, so this configuration registers itself in the
		// same way for any template and adds no quality indicators of its own.
		template.registerConfiguration(this);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Indexes are registered before the triggers that work on them; the process-artifact step
		// then adds a second set of indexes together with trigger copies pointed at them under
		// renamed slots.
		configureRepositoryIndexes(proxy);
		configureResourceIndexes(proxy);
		configureSystemIndexes(proxy);
		configureMetricIndexes(proxy);
		configureTriggers(proxy);
		configureProcessArtifactSupport(proxy);
		// The process metric schema is taken from the same proxy, so the three process metrics are
		// added to the project being configured.
		configureProcessMetrics(proxy.getProcessMetricSchema());
		configureTimestampTaskMapping(proxy);
	}

	/** configure indexes associated with the repository model */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// These indexes are created without an explicit name, unlike several of those in the
		// resource and metric groups.
		proxy.createProjectIndex(TimestampCorrectionIndex.class);
		proxy.createProjectIndex(ProjectRepositoryChangeIndex.class);
		proxy.createProjectIndex(RepositoryLogIndex.class);
		proxy.createProjectIndex(RepositoryLogFileIndex.class);
		proxy.createProjectIndex(DirectoryTimestampsIndex.class);
		proxy.createProjectIndex(RepositoryCommitIssueMappingIndex.class);
		proxy.createProjectIndex(RepositoryCommitTaskMappingIndex.class);
		proxy.createProjectIndex(RepositoryRevisionIndex.class);
		proxy.createProjectIndex(RepositoryToTriggerMappingIndex.class);
	}

	/** configure optional indexes associated with the resource model */
	private static void configureResourceIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		// The name "content" is the slot that configureProcessArtifactSupport remaps to
		// "process-artifacts" for the process copy of ContainerIndexSynchronizer, so changing it
		// here means changing that renameIndex call as well.
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(BinaryElementIndex.class);
		// "dir" is likewise remapped to "process-dir" for the process container trigger.
		proxy.createProjectIndex(ContainerIndex.class, "dir");
		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);
	}

	/** configure indexes associated with system misc. */
	private static void configureSystemIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathByNameIndex.class);
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		proxy.createProjectIndex(AnalysisProgressIndex.class);
		proxy.createProjectIndex(ProjectPerformanceIndex.class);
	}

	/** configure indexes associated with the metric model */
	private static void configureMetricIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// MetricsIndex is registered twice, as "metrics" and "architecture-metrics", and the
		// explicit names keep the two instances apart. The names "metrics", "metric-schema",
		// "metrics-dir" and "metric-trend" are the ones that the process
		// MetricDirectoryIndexSynchronizer copy renames.
		proxy.createProjectIndex(MetricsIndex.class, "metrics");
		proxy.createProjectIndex(MetricSchemaIndex.class, "metric-schema");
		proxy.createProjectIndex(MetricsIndex.class, "architecture-metrics");
		proxy.createProjectIndex(MetricDirectoryIndex.class, "metrics-dir");
		// No process counterpart of this index is created; the process directory synchronizer
		// instead hides its optional "hidden-metrics-dir" slot.
		proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);
		proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
	}

	/** configure triggers */
	private static void configureTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// No cost is set here, so this trigger keeps the builder's default cost, unlike the CHEAP
		// triggers below.
		proxy.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));

		// The same synchronizer class is built a second time in configureProcessArtifactSupport
		// with renamed indexes and a "process" prefix, so two triggers of this class exist.
		proxy.createTrigger(new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));

		// These three triggers are named by class name and go through the helper, which makes them
		// OUTPUT_ISOLATED and CHEAP and enables MERGE_INPUT_DELTAS.
		createCheapCollectingTrigger(proxy,
				ArchitectureContainerIndexSynchronizer.class.getName());

		createCheapCollectingTrigger(proxy,
				MetricDirectoryIndexSynchronizer.class.getName());

		createCheapCollectingTrigger(proxy,
				ArchitectureMetricDirectoryIndexSynchronizer.class.getName());

		proxy.createTrigger(new TriggerBuilder(PathByNameIndexUpdater.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));

		// This trigger is referenced by a fully qualified string instead of a class literal, so
		// renaming or moving that class will not fail compilation and requires updating this
		// string.
		proxy.createTrigger(new TriggerBuilder(
				"org.solmerio.engine.index.repository.history.ElementHistoryUpdater",
				ETriggerConcurrency.OUTPUT_ISOLATED));

		// Runs PARALLEL and CHEAP, like the PathLookupUpdater trigger below.
		proxy.createTrigger(new TriggerBuilder(
				RepositoryRevisionIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));

		proxy.createTrigger(new TriggerBuilder(PathLookupUpdater.class,
				ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));
	}

	/** create "cheap" collection trigger */
	private static void createCheapCollectingTrigger(ProjectCreationProxy proxy,
			String blockName) throws ProjectConfigurationException {
		// The string overload always uses OUTPUT_ISOLATED concurrency before delegating to the
		// builder overload.
		TriggerBuilder trigger = new TriggerBuilder(blockName,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		createCheapCollectingTrigger(proxy, trigger);
	}

	/** create "cheap" collection trigger */
	private static void createCheapCollectingTrigger(ProjectCreationProxy proxy,
			TriggerBuilder trigger) throws ProjectConfigurationException {
		// Delegates with a null name prefix; the core collecting triggers take this path, while
		// the process copy calls the three-argument form with "process".
		createCheapCollectingTrigger(proxy, trigger, null);
	}

	/** create cheap trigger with name prefix */
	private static void createCheapCollectingTrigger(ProjectCreationProxy proxy,
			TriggerBuilder trigger, String namePrefix)
			throws ProjectConfigurationException {
		// Scheduling parameters are passed as strings, and Boolean.toString(true) yields "true".
		trigger.setSchedulingParameter(
				ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		// Overwrites any cost that the caller's builder already carried, so every trigger created
		// through this helper is CHEAP.
		trigger.setCost(ETriggerCost.CHEAP);
		// The prefix is handed on unchanged, so callers decide whether the trigger is created
		// under a prefix.
		proxy.createTrigger(trigger, namePrefix);
	}

	/** Configure the support for indexes for process artifacts. */
	private static void configureProcessArtifactSupport(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The six process indexes use "process-" variants of the core index names, and these names
		// are the targets of the renameIndex calls below.
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
				"process-artifacts");
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
				"process-dir");
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE,
				"process-metrics");
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
				"process-metric-schema");
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
				"process-metrics-dir");
		proxy.createProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE,
				"process-metric-trend");

		// This builder has the same settings as the core ContainerIndexSynchronizer trigger; only
		// its "content" and "dir" slots are remapped to the process indexes.
		TriggerBuilder containerIndexSychronizerTrigger = new TriggerBuilder(
				ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setCost(ETriggerCost.CHEAP);
		containerIndexSychronizerTrigger.renameIndex("content",
				"process-artifacts");
		containerIndexSychronizerTrigger.renameIndex("dir", "process-dir");
		// The "process" prefix makes this trigger's creation differ from the unprefixed core
		// trigger built from the same class.
		proxy.createTrigger(containerIndexSychronizerTrigger, "process");

		// A second MetricDirectoryIndexSynchronizer whose four metric index slots are all
		// redirected to the process-metric indexes created above.
		TriggerBuilder processDirSynchronizer = new TriggerBuilder(
				MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		processDirSynchronizer.renameIndex("metrics", "process-metrics");
		processDirSynchronizer.renameIndex("metrics-dir",
				"process-metrics-dir");
		processDirSynchronizer.renameIndex("metric-trend",
				"process-metric-trend");
		processDirSynchronizer.renameIndex("metric-schema",
				"process-metric-schema");
		// The optional "hidden-metrics-dir" slot is hidden, matching the fact that no process
		// counterpart of HiddenMetricDirectoryIndex is registered above.
		processDirSynchronizer.hideOptionalIndex("hidden-metrics-dir");
		// Going through the three-argument helper adds MERGE_INPUT_DELTAS and CHEAP cost, on top
		// of the "process" prefix.
		createCheapCollectingTrigger(proxy, processDirSynchronizer, "process");
	}

	/** Configure the processing of trigger timestamp repository task mappings. */
	private static void configureTimestampTaskMapping(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// PARALLEL concurrency with no cost set, so the builder's default cost applies.
		proxy.createTrigger(
				new TriggerBuilder(RepositoryCommitTaskMappingSynchronizer.class,
						ETriggerConcurrency.PARALLEL));
	}

	/** Configure process metrics. */
	private static void configureProcessMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Each process metric reads its values through an index source keyed by its own id;
		// "count" is numeric, summed on aggregation and flagged as a size metric.
		schema.addMetric("count",
				schema.createMetricIndexSource("count"),
				"Count",
				"Counts the number of process steps.",
				EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);

		// The assessment metric is summed like the others but carries no extra properties.
		schema.addMetric("assessment", schema.createMetricIndexSource("assessment"),
				"Assessment",
				"An assessment of the success of the process step.",
				EMetricValueType.ASSESSMENT,
				MetricDirectorySchemaEntry.EAggregation.SUM);

		// Execution time is treated like "count": numeric, summed and flagged as a size metric.
		schema.addMetric("time",
				schema.createMetricIndexSource("time"), "Execution Time",
				"The execution time of the process step.",
				EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}
}
