/*
 * Builds the core analysis setup of a project by registering project indexes and the triggers that
 * fill them. configureProject calls a fixed sequence of private helpers, each of which creates
 * indexes with proxy.createProjectIndex and triggers with proxy.createTrigger and a
 * TriggerBuilder. Three boolean fields, exposed as expert options, decide whether the search and
 * Simulink triggers are created, while most indexes are created regardless of them.
 * registerQualityIndicators registers the configuration and its global options, and
 * getRequiredConfigurations names the engine-level configuration of the same simple name as a
 * prerequisite.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.code_change.MatchRegionCloneIndex;
import com.melnevo.index.code_change.TemporaryCodeChangeSynchronizerDataIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsUpdater;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.models.rhapsody.RhapsodyContentSynchronizer;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.parse_log.ParseLogSynchronizer;
import com.melnevo.index.repository.tfs.UniformPathCasingIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.SearchAutocompletionIndex;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeCoverageSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeFindingsSynchronizer;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.dependencies.MethodToTypeMappingIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Base configuration, providing the core functionality of Melnevo via the
 * interface of configurations.
 */

public class CoreConfiguration extends AnalysisConfigurationBase {

    /** Whether code search is enabled. */
    @AConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.", visibility
            = EConfigVisibility.EXPERT)
    private boolean searchEnabled = true;

    /** Whether Simulink support is enabled. */
    @AConfigExposed(name = "Enable Simulink support", description = "Enables support for Simulink and Stateflow.",
            visibility = EConfigVisibility.EXPERT)
    private boolean simulinkSupportEnabled = true;

    /** Whether Simulink tracing is enabled. */
    @AConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code "
            + "to simulink models.", visibility = EConfigVisibility.EXPERT)
    private boolean simulinkTracingEnabled = false;

    /** Constructor. */
    public CoreConfiguration() {
        // Field initializers run before the constructor body, so the three annotated fields
        // already hold their defaults (search and Simulink support on, tracing off) when the base
        // class exposes them here.
        autoExpose();
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Helpers run in this order, and a ProjectConfigurationException from any of them
        // propagates at once, so the helpers after it are not run for this project.
        configureDependencySupport(proxy);
        configureFindingSupport(proxy);
        configureCodeChangeSupport(proxy);
        configureCodeSearch(proxy);
        configureParseErrorLog(proxy);
        configureExternalAnalysisSupport(proxy);
        configureCoreIndexes(proxy);
        configureAdditionalInputFormats(proxy);
        configureSimulinkSupport(proxy);
    }

    /** Adds dependency support. */
    private static void configureDependencySupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Only creates indexes; no trigger is registered here to fill the type and method-to-type
        // mapping indexes.
        proxy.createProjectIndex(TypeIndex.class);
        proxy.createProjectIndex(MethodToTypeMappingIndex.class);
    }

    /** Adds support for the basic additional indexes. */
    private static void configureCoreIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Plain index creation with no triggers and no dependence on the option fields, so these
        // thirteen indexes exist in every project using this configuration.
        proxy.createProjectIndex(LineCoverageIndex.class);
        proxy.createProjectIndex(IssueIndex.class);
        proxy.createProjectIndex(IssueHistoryIndex.class);
        proxy.createProjectIndex(IssueMetricIndex.class);
        proxy.createProjectIndex(UniformPathCasingIndex.class);
        proxy.createProjectIndex(TaskIndex.class);
        proxy.createProjectIndex(BaselineIndex.class);
        proxy.createProjectIndex(FindingBlacklistIndex.class);
        proxy.createProjectIndex(ProjectOptionIndex.class);
        proxy.createProjectIndex(CommitAlertIndex.class);
        proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
        proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
        proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
    }

    /** Adds support for the parse error log. */
    private static void configureParseErrorLog(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(ParseLogIndex.class);
        // The parse log synchronizer is scheduled with PARALLEL concurrency, unlike the
        // output-isolated search and findings triggers.
        proxy.createTrigger(new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.PARALLEL));
    }

    /**
     * Adds support for searches on file contents.
     */
    private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Both search indexes are created even when search is disabled; with searchEnabled false,
        // only the CodeSearchSynchronizer trigger is left out, so the indexes exist but this
        // configuration registers nothing to fill them.
        proxy.createProjectIndex(CodeSearchIndex.class);
        proxy.createProjectIndex(SearchAutocompletionIndex.class);
        if (searchEnabled) {
            // The search trigger is output-isolated and marked EXPENSIVE, the same cost class as
            // the findings tracker.
            proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
                    .setCost(ETriggerCost.EXPENSIVE));
        }
    }

    /** Adds support for findings. **/
    private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(TrackedFindingsIndex.class);
        proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
        proxy.createProjectIndex(FindingChurnListIndex.class);
        proxy.createProjectIndex(FindingChurnCountIndex.class);
        // The findings tracker is referenced by its fully qualified class name as a string rather
        // than a class literal, so it is not imported here; MERGE_INPUT_DELTAS takes a string
        // value, which Boolean.toString(true) supplies as "true".
        proxy.createTrigger(new TriggerBuilder("com.melnevo.index.findings.FindingsTracker",
                ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
                Boolean.toString(true)).setCost(ETriggerCost.EXPENSIVE));
    }

    /** Adds support for the intra-version code changes. */
    private static void configureCodeChangeSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // Four indexes, including MethodInfoIndex from the test gap package, are set up next to
        // the single output-isolated CodeChangeIndexSynchronizer trigger.
        proxy.createProjectIndex(CodeChangeIndex.class);
        proxy.createProjectIndex(TemporaryCodeChangeSynchronizerDataIndex.class);
        proxy.createProjectIndex(MatchRegionCloneIndex.class);
        proxy.createProjectIndex(MethodInfoIndex.class);
        proxy.createTrigger(
                new TriggerBuilder(CodeChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
    }

    /**
     * Adds support for importing and indexing external analysis results
     */
    private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
        proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
        proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
        proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
        // Unlike the other indexes, this CommitTreeIndex gets the explicit name
        // "external-analysis-commit-tree", which identifies this instance of the index class.
        proxy.createProjectIndex(CommitTreeIndex.class, "external-analysis-commit-tree");
        // The change retriever's builder carries no concurrency setting and is handed, together
        // with the proxy, to the static createPeriodicTrigger helper instead of going straight to
        // proxy.createTrigger.
        ExternalUploadChangeRetrieverBase
                .createPeriodicTrigger(proxy, new TriggerBuilder(ExternalAnalysisResultsChangeRetriever.class));
        // Persister and updater are both plain PARALLEL triggers without a cost or scheduling
        // parameter.
        proxy.createTrigger(
                new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(
                new TriggerBuilder(ExternalAnalysisResultsUpdater.class, ETriggerConcurrency.PARALLEL));
    }

    /**
     * Adds support for additional input formats
     */
    private static void configureAdditionalInputFormats(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // Only a trigger is added for Rhapsody content; no index is created in this helper.
        proxy.createTrigger(new TriggerBuilder(RhapsodyContentSynchronizer.class, ETriggerConcurrency.PARALLEL));
    }

    /**
     * Adds support for Simulink and StateFlow.
     */
    private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // These two indexes are created before the flag check, so they exist even when Simulink
        // support is switched off.
        proxy.createProjectIndex(SimulinkModelInfoIndex.class);
        proxy.createProjectIndex(DerivedTestCoverageIndex.class);
        // The early return means the tracing flag is ignored when support is off: with
        // simulinkSupportEnabled false and simulinkTracingEnabled true, no Simulink trigger, no
        // tracelink index and no model coverage metric is created.
        if (!simulinkSupportEnabled) {
            return;
        }
        proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.PARALLEL));
        // Tracing needs both flags true; with the defaults (support on, tracing off) only the
        // SimulinkFileSynchronizer trigger is added.
        if (simulinkTracingEnabled) {
            proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
            proxy.createTrigger(new TriggerBuilder(TracelinkAbbreviationIndexSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED));
            proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeFindingsSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED));
            // Like the findings tracker, the coverage synchronizer has MERGE_INPUT_DELTAS set to
            // "true".
            proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeCoverageSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(
                    ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

            // The model coverage metrics join the code metric schema only on this path, so without
            // tracing they are absent.
            addModelCoverageMetrics(proxy.getCodeMetricSchema());
        }
    }

    /**
     * Adds model coverage metrics to the code metric schema: the number of
     * mapped code lines coverable and covered by tests, and the resulting
     * model line coverage.
     */
    private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
        // The first two metrics are read from the index under their own names, are numeric, summed
        // on aggregation and hidden; the third is derived from them.
        schema.addMetric("model-coverable-lines", new IndexMetricSource("model-coverable-lines"),
                "Model Coverable Lines", "internal", EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
        schema.addMetric("model-covered-lines", new IndexMetricSource("model-covered-lines"),
                "Model Covered Lines", "internal", EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
        // The ratio divides model-covered-lines by model-coverable-lines, with 0.0 passed as the
        // source's third argument; for example, 30 covered of 40 coverable lines gives 0.75. Its
        // aggregation is null, unlike the two SUM inputs, and LOW_IS_BAD marks a low value as the
        // poor result.
        schema.addMetric("model-line-coverage",
                schema.createDivisionMetricSource("model-covered-lines", "model-coverable-lines", 0.0),
                "Model Line Coverage", "The line coverage of the model determined from test coverage of "
                        + "generated code.", EMetricValueType.NUMERIC, null, EMetricProperty.RATIO_METRIC,
                EMetricProperty.LOW_IS_BAD);
    }

    @Override
    public boolean isCoreConfiguration() {
        // Always returns true.
        return true;
    }

    @Override
    public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
        // The engine-level class is named by its fully qualified name because it shares the simple
        // name CoreConfiguration with this class; the list holds exactly that one required
        // configuration.
        return Arrays.asList(org.solmerio.engine.index.configuration.analyses.CoreConfiguration.class);
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) {
        // The configuration itself and the search option are registered for every language set;
        // the two Simulink options are added only when SIMULINK is among the languages, so for
        // other projects they keep the values set in the fields.
        template.registerConfiguration(this);
        template.registerGlobalOption(getOptionForField("searchEnabled"));
        if (languages.contains(ELanguage.SIMULINK)) {
            template.registerGlobalOption(getOptionForField("simulinkSupportEnabled"));
            template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
        }
    }
}
