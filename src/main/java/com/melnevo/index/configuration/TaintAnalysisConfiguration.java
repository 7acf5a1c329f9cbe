/*
 * Sets up a taint-propagation analysis: it declares one finding per taint sink type, exposes
 * experimental tuning options, and, when a project is configured, declares the indices and
 * triggers that build method taint graphs and findings. The constructor exposes the annotated
 * fields, builds the descriptors and derives a first option set. configureProject derives the
 * options again from the current field values before createIndices passes them to the triggers.
 * Both registerQualityIndicators and configureProject do nothing while the taint propagation
 * feature toggle is off.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphBarrierIndex;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The configuration for our {@link TaintAnalysisRunner}. */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * This is the only language the findings are declared for, and registerQualityIndicators
	 * registers the group only when the project's languages include it.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	/**
	 * Holds every sink-type finding and, with the feature toggle on, the option entries; it
	 * reaches the template only through registerQualityIndicators.
	 */
	private final AnalysisGroupDescriptor taintAnalysisGroup = new AnalysisGroupDescriptor("Taint Propagation");

	/**
	 * The same descriptors as in the group, kept apart from the option entries so configureProject
	 * can check only the findings' enablement.
	 */
	private final List<FindingDescriptor> taintFindingDescriptors = new ArrayList<>();

	/**
	 * When true, processConfigurationOptions adds SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS to
	 * configurationOptions.
	 */
	@AConfigExposed(name = "Support sideeffects on unused fields", visibility = EConfigVisibility.EXPERIMENTAL, description = "If this option is disabled, the analysis will track field changes done by called methods only if	the respective field is	referenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	@AConfigExposed(name = "Store partial graph on abort", visibility = EConfigVisibility.EXPERIMENTAL, description = "If this option is enabled, we will store a (partial) method taint graph even if "
			+ "the generation is aborted (e.g., due to timeout).")
	private boolean storePartialGraphOnAbort = false;

	@AConfigExposed(name = "No single static assignment", visibility = EConfigVisibility.EXPERIMENTAL, description = "Don't generate Single-static-assignment indices.")
	private boolean noSingleStaticAssignment = false;

	/**
	 * Defaults to true, so IGNORE_LOOP_RETURN_EDGES is in configurationOptions unless this is
	 * switched off.
	 */
	@AConfigExposed(name = "Ignore loop return edges", visibility = EConfigVisibility.EXPERIMENTAL, description = "Don't handle edges that return from the end of a loop body to the head.")
	private boolean ignoreLoopReturnEdges = true;

	@AConfigExposed(name = "Assume that unknown methods clear taints", visibility = EConfigVisibility.EXPERIMENTAL, description = "Assume that methods for which we don't have implementations do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * Also defaults to true, so its option is present by default.
	 */
	@AConfigExposed(name = "Ignore calls to SAP library methods", visibility = EConfigVisibility.EXPERIMENTAL, description = "Assume that calls to SAP library methods don't propagate taints and that we never have their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/**
	 * Not part of configurationOptions; createIndices passes each entry as a separate block
	 * parameter to the findings trigger, and the empty default adds no such parameter.
	 */
	@AConfigExposed(name = "Sanitizer functions", visibility = EConfigVisibility.EXPERIMENTAL, description = "List of ant patterns describing sanitizer function names "
			+ "(functions that clear tainted input variables)."
			+ "  Each line contains a pattern. If a line starts with a sink-type name and a colon, the sanitizer only applies to this sink type "
			+ "(e.g, \"SQL_INJECTION: escapeSQL\").")
	private List<String> sanitizerPatterns = CollectionUtils.emptyList();

	/**
	 * Reaches the findings trigger as a string parameter, so the default 5 is passed as "5".
	 */
	@AConfigExposed(name = "Max. number of paths between statements", visibility = EConfigVisibility.EXPERIMENTAL, description = "Config parameter for the maximum number of paths considered between two statements.")
	private int maxPathsBetweenStatements = 5;


	/** The options derived from the boolean configuration fields above. */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/** Constructor. */
	public TaintAnalysisConfiguration() {
		// The getOptionForField calls below name the exposed fields by their exact identifiers, so
		// renaming a field also means changing the matching string.
		autoExpose();

		// Each sink type gets one descriptor, which is added to the finding list, the group and
		// the base class's findings.
		for (ETaintSinkType sinkType : ETaintSinkType.values()) {
			FindingDescriptor descriptor = new FindingDescriptor(getFindingGroupName(sinkType),
					EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
					sinkType.getFindingDescription());
			taintFindingDescriptors.add(descriptor);
			taintAnalysisGroup.add(descriptor);
			addFinding(descriptor);
		}

		// The findings above are grouped whatever the toggle says; only the option entries depend
		// on it.
		if (EFeatureToggle.TAINT_PROPAGATION_ANALYSIS.isEnabled()) {
			taintAnalysisGroup.add(getOptionForField("supportSideeffectsOnUnusedFields"));
			taintAnalysisGroup.add(getOptionForField("storePartialGraphOnAbort"));
			taintAnalysisGroup.add(getOptionForField("noSingleStaticAssignment"));
			taintAnalysisGroup.add(getOptionForField("ignoreLoopReturnEdges"));
			taintAnalysisGroup.add(getOptionForField("assumeUnknownMethodsClearTaints"));
			taintAnalysisGroup.add(getOptionForField("ignoreCallsToSapLibrary"));
			taintAnalysisGroup.add(getOptionForField("sanitizerPatterns"));
			taintAnalysisGroup.add(getOptionForField("maxPathsBetweenStatements"));
		}

		// With the field defaults, this leaves exactly the two options whose fields start as true.
		processConfigurationOptions();
	}

	/** Returns the name for the finding group of the given {@link ETaintSinkType}. */
	public static String getFindingGroupName(ETaintSinkType sinkType) {
		// Builds the name from toString, so a sink type printing as SQL_INJECTION gives "Taint
		// Propagation - SQL_INJECTION", and this string also serves as the descriptor's name.
		return "Taint Propagation - " + sinkType.toString();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// With the toggle off, the group is never registered, so neither findings nor options
		// appear.
		if (!EFeatureToggle.TAINT_PROPAGATION_ANALYSIS.isEnabled()) {
			return;
		}

		// To reduce overhead, we register this IDG only if at least one of the supported languages is present
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		template.registerAnalysisGroup(taintAnalysisGroup);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!EFeatureToggle.TAINT_PROPAGATION_ANALYSIS.isEnabled()) {
			return;
		}

		// To reduce overhead, we register this IDG only if at least one finding is enabled
		Set<FindingDescriptor> enabledDescriptors = taintFindingDescriptors.stream().filter(
				findingDescriptor -> findingDescriptor.getEnablement() != EFindingEnablement.OFF)
				.collect(Collectors.toSet());
		// If every taint finding is OFF, no schema entries, indices or triggers are created at
		// all.
		if (enabledDescriptors.isEmpty()) {
			return;
		}

		for (FindingDescriptor descriptor : enabledDescriptors) {
			// Each enabled finding is listed under the "Dataflow" category by its descriptor name.
			proxy.addFindingsSchemaEntry("Dataflow", descriptor.getName(), descriptor);
		}

		// The options are derived again here because exposed fields may have been set after
		// construction. The set is cleared and rebuilt, so an option whose field was later
		// turned off is dropped.
		processConfigurationOptions();

		// Must follow processConfigurationOptions, because the trigger parameters are built from
		// configurationOptions.
		createIndices(proxy);
	}

	private void processConfigurationOptions() {
		// Clearing first keeps options from an earlier call from surviving once their field is
		// false.
		configurationOptions.clear();

		if (supportSideeffectsOnUnusedFields) {
			configurationOptions.add(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}

		if (storePartialGraphOnAbort) {
			configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}

		if (noSingleStaticAssignment) {
			configurationOptions.add(ETaintAnalysisOptions.NO_SINGLE_STATIC_ASSIGNMENT);
		}

		if (ignoreLoopReturnEdges) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_LOOP_RETURN_EDGES);
		}

		if (assumeUnknownMethodsClearTaints) {
			configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}

		if (ignoreCallsToSapLibrary) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY);
		}
	}

	/** Declares indices and synchronizers. */
	private void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Index containing the declaration information of the methods of a project.
		proxy.createProjectIndex(MethodIndex.class);

		// Index for the execution dependencies between methods.
		proxy.createProjectIndex(MethodCallIndex.class, "method-calls");

		// Index for the reverse execution dependencies between methods (inverse of the index above).
		proxy.createProjectIndex(MethodCallIndex.class, "inverse-method-calls");

		// Index containing the taint propagations inside a method.
		proxy.createProjectIndex(MethodTaintGraphIndex.class, "method-taint-graphs");

		// Index containing the taint propagations inside a method including taint propagation over method calls.
		proxy.createProjectIndex(MethodTaintGraphIndex.class, "enriched-method-taint-graphs");

		// Index containing the method signatures where melnevo should extract method calls
		proxy.createProjectIndex(MethodTaintGraphBarrierIndex.class);

		// Fills Method Index
		proxy.createTrigger(new TriggerBuilder(MethodIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));

		// Fills Method call Indices
		proxy.createTrigger(new TriggerBuilder(MethodCallIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));

		// Creates MethodTaintGraphs
		TriggerBuilder taintGraphSynchronizerTriggerBuilder = new TriggerBuilder(
				"com.melnevo.index.dataflow.MethodTaintGraphSynchronizer", ETriggerConcurrency.PARALLEL);

		// Add configuration options
		taintGraphSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values", CollectionUtils
				.toStringSet(ETaintAnalysisOptions.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class, configurationOptions)));

		// The graph trigger receives only the options that filterOptionsFor keeps for
		// MethodTaintGraphGenerationAnalysisRunner.
		proxy.createTrigger(taintGraphSynchronizerTriggerBuilder);

		// Creates TaintFindings (also triggers creation of EnrichedMethodTaintGraphs)
		TriggerBuilder taintFindingsSynchronizerTriggerBuilder = new TriggerBuilder(
				"com.melnevo.index.dataflow.TaintAnalysisFindingsSynchronizer", ETriggerConcurrency.PARALLEL);

		// The findings trigger gets its own filtered subset, so depending on filterOptionsFor an
		// option can reach one trigger, both or neither.
		taintFindingsSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values", CollectionUtils
				.toStringSet(ETaintAnalysisOptions.filterOptionsFor(TaintAnalysisRunner.class, configurationOptions)));

		// One parameter is added per pattern, in list order.
		for (String pattern : sanitizerPatterns) {
			taintFindingsSynchronizerTriggerBuilder.addBlockParameter("sanitizer-patterns.values", pattern);
		}
		taintFindingsSynchronizerTriggerBuilder.addBlockParameter("path-limit.value",
				String.valueOf(maxPathsBetweenStatements));

		// Created after the graph trigger, which is declared first above.
		proxy.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	/**
	 * Returns the field as currently set, which may differ from the value passed to the trigger if
	 * it changes after configureProject.
	 */
	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}
}
