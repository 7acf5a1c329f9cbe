package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeSynchronizer;
import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.code_clones.RawCloneIndex;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration block for a cloning analysis AnalysisTool
 */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The CloneSynchronizer */
	public static final String CLONE_SYNCHRONIZER = "org.solmerio.engine.index.code_clones.CloneSynchronizer";

	/** The CloneIndexSynchronizer to use */
	public static final String CLONE_INDEX_SYNCHRONIZER = "org.solmerio.engine.index.code_clones.UnifiedCloneIndexSynchronizer";

	/** The name of the quality indicator used by this configuration block */
	public static final String CLONING_QUALITY_INDICATOR_NAME = "Code Duplication";

	/** The name of the analysis group used by this configuration block */
	public static final String CLONING_ANALYSIS_GROUP_NAME = "Cloning";

	/** The default value for {@link #cloneMinLength} */
	private static final int DEFAULT_CLONE_MIN_LENGTH = 10;

	/** The default value for {@link #cloneMinLength} for COBOL */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/** The default value for {@link #cloneClassSizeLimit} */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/** Minimal chunk length */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;

	/** Minimal chunk length when detecting clones with gaps */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = 3;

	/**
	 * The default cloning analysis description.
	 */
	private static final String CLONE_DESCRIPTION = "Clones are source code duplicates that are very"
			+ " similar on a syntactic level and are typically created using"
			+ " copy&amp;paste. Clones needlessly increase the amount of program code and"
			+ " can thus require higher efforts for program comprehension and"
			+ " quality assurance activities.  Changes, such as bug fixes, that"
			+ " affect one of the clones usually have to be propagated to all of"
			+ " its copies. This creates additional overhead for localization and"
			+ " modification of the copies. Besides the increased efforts for"
			+ " maintenance and testing activities duplicated code also has a"
			+ " potential for errors, as single clones are easily missed when"
			+ " changing the code. This can lead to inconsistencies resulting in"
			+ " non-uniform behavior or errors.\n\n"
			+ "The best strategy for removal of a clone depends on the context."
			+ " Typical solutions are the extraction of utility methods,"
			+ " introduction of common base classes, or application of code"
			+ " generators. For some clones, removal is too complex or needs"
			+ " too much effort. The clone information, however, should be"
			+ " preserved to ease propagation of changes to all instances of"
			+ " the clone.";

	/** The group name for metrics. */
	public static final String CLONES_GROUP_NAME = "Clones";

	/** The minimal clone length. */
	@AConfigExposed(name = "Minimal clone length", description = "The minimal length of detected clones in statements.")
	private int cloneMinLength = DEFAULT_CLONE_MIN_LENGTH;

	/** Limit for the size of clone classes. */
	@AConfigExposed(name = "Clone instance limit", visibility = EConfigVisibility.EXPERT, description = "Clone classes with more than the given"
			+ " number of clone instances will not be reported. Note that very large clone"
			+ " classes will increase the memory consumption and run-time significantly. If"
			+ " clones are potentially lost due to these settings, this will be shown in the"
			+ " worker log.")
	private int cloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/** File patterns for which files should be ignored in the clone analysis. */
	@AConfigExposed(name = "Exclude Path Patterns", visibility = EConfigVisibility.EXPERT, description = "List of ant patterns for which paths should be ignored in the clone detection. (e.g. **/Foo.java)")
	private List<String> ignorePatternList = CollectionUtils.emptyList();

	/** Whether to allow gaps in the detected clones. */
	@AConfigExposed(name = "Allow gaps", description = "Whether to allow gaps in the detected clones.", visibility = EConfigVisibility.EXPERIMENTAL)
	private boolean allowGaps = false;

	/** Disables the origin tracking. */
	@AConfigExposed(name = "Disable clone-based move tracking", description = "Disables the clone-based tracking of file moves (will only be disabled if clone detection is disabled).",
			visibility = EConfigVisibility.EXPERT)
	private boolean disableOriginAnalysis = false;

	/**
	 * The metric that calculates the clone coverage. Note that the other metrics for
	 * this feature are set up manually.
	 */
	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor(
			"Clone Coverage",
			"The relative amount of statements covered by at least one clone.");

	/** The descriptor used for clone group findings */
	private final FindingDescriptor cloneFinding = new FindingDescriptor(
			"Clones", EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.YELLOW, CLONE_DESCRIPTION);

	/**
	 * Whether alerts get generated for inconsistent changes in clones.
	 */
	@AConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone changes.", visibility = EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	/**
	 * Default constructor.
	 */
	public CloningConfiguration() {
		// The property names must match the finding properties the clone analysis reports, or
		// these descriptions will not be shown.
		cloneFinding.setPropertyDescription("Instances",
				"The number of instances of the clone, i.e. in how many locations in the source code does the fragment exist.");
		cloneFinding
				.setPropertyDescription("Length",
						"The length of the clone, i.e. how many statements are duplicated.");
		cloneFinding
				.setPropertyDescription("Gaps",
						"The maximal number of different statements between any pair of the cloned fragments.");

		// This runs last, after the descriptor setup, so that the annotated fields are exposed
		// only once the object is fully initialised.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		createIndexes(proxy);
		createCloneCoverageMetric(proxy);

		proxy.addFindingsSchemaEntry("Redundancy", "Clones", cloneFinding);

		// Cloning counts as enabled if either output is wanted: the coverage metric, or clone
		// findings at any level other than OFF.
		boolean isCloningEnabled = cloneCoverageMetric.isMetricEnabled()
				|| (cloneFinding.getEnablement() != EFindingEnablement.OFF);

		// The chunk index serves clone detection and also clone-based move tracking, so it is
		// created unless both are off. Setting disableOriginAnalysis alone does not remove it
		// while coverage or findings are still enabled.
		if (!disableOriginAnalysis || isCloningEnabled) {
			createCloneIndexTrigger(proxy);
		}

		// These triggers only produce clone data, findings and alerts, so they are skipped when
		// neither the metric nor the findings are enabled.
		if (isCloningEnabled) {
			createCloneInformationChangeTrigger(proxy);
			createCloneSynchronizerTrigger(proxy);
			createCloneAlertTrigger(proxy);
		}
	}

	/**
	 * Create trigger for maintaining the CloneChunkIndex.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the synchronizer could not be created
	 */
	private void createCloneIndexTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Gapped detection uses shorter chunks (3 instead of 5). This lets a clone with gaps still
		// share whole chunks with its counterpart between the differing statements.
		int chunkLength = CLONE_INDEX_CHUNK_SIZE;
		if (allowGaps) {
			chunkLength = CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}

		TriggerBuilder cloneIndexSynchronizer = new TriggerBuilder(
				CLONE_INDEX_SYNCHRONIZER, ETriggerConcurrency.OUTPUT_ISOLATED);
		cloneIndexSynchronizer.addBlockParameter("chunk.length",
				String.valueOf(chunkLength));
		// Each exclude pattern is added as its own repeated block parameter. An empty list adds
		// none, so no paths are excluded.
		for (String pattern : ignorePatternList) {
			cloneIndexSynchronizer.addBlockParameter("ant-pattern.pattern",
					pattern);
		}
		// The delta filter limits scheduling to changes in the clone chunk data.
		cloneIndexSynchronizer.setSchedulingParameter(
				ESchedulingParameter.DELTA_FILTER, "clone-chunks:f");

		proxy.createTrigger(cloneIndexSynchronizer);
	}

	/**
	 * Add trigger for maintaining the {@link CloneInformationChangeIndex}.
	 * 
	 * @throws ProjectConfigurationException
	 *             if trigger creation fails
	 */
	private void createCloneInformationChangeTrigger(
			ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// The double cast through the raw Class is needed because the synchronizer class is not
		// statically typed as an ISolmeRioProcessor subclass.
		TriggerBuilder cloneInformationChangeBuilder = new TriggerBuilder(
				(Class<? extends ISolmeRioProcessor>) (Class) CloneInformationChangeSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// This trigger and the clone synchronizer share the same minimum length, size limit and
		// gap settings. If they differed, their clone results would disagree.
		addDetectionConstraintParameters(cloneInformationChangeBuilder);
		proxy.createTrigger(cloneInformationChangeBuilder);
	}

	/**
	 * Add common parameters for {@link CloneInformationChangeSynchronizer} and
	 * the CloneSynchronizer.
	 */
	private void addDetectionConstraintParameters(
			TriggerBuilder cloneInformationChangeBuilder) {
		cloneInformationChangeBuilder.addBlockParameter("clone.minlength",
				String.valueOf(cloneMinLength));
		cloneInformationChangeBuilder.addBlockParameter("clone-class-size.limit",
				String.valueOf(cloneClassSizeLimit));
		cloneInformationChangeBuilder.addBlockParameter("allow-gaps.value",
				String.valueOf(allowGaps));
	}

	/**
	 * Create trigger that calculates the aggregated clone information (i.e. the
	 * {@link CloneListIndex} and {@link CloneClassIndex}).
	 * 
	 * @throws ProjectConfigurationException
	 *             if the clone synchronizer could not be created
	 */
	private void createCloneSynchronizerTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder cloneSynchronizer = new TriggerBuilder(
				CLONE_SYNCHRONIZER, ETriggerConcurrency.OUTPUT_ISOLATED);
		addDetectionConstraintParameters(cloneSynchronizer);
		cloneSynchronizer.addBlockParameter("statement-based.value", String.valueOf(true));

		proxy.createTrigger(cloneSynchronizer);
	}

	/**
	 * Create trigger to alert inconsistent changes, depending on
	 * {@link #alertInconsistentChanges}.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the alerter could not be added.
	 */
	private void createCloneAlertTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// No alerter is created if alerts are switched off or if clone findings are OFF, even
		// though other clone triggers may still run.
		if (!alertInconsistentChanges
				|| cloneFinding.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.code_clones.InconsistentCloneChangeAlerter",
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
	}

	/**
	 * Add the clone coverage metric.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the metric could not be created
	 */
	private void createCloneCoverageMetric(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// None of the three metrics below are added when coverage is disabled, because units and
		// cloned units exist only to compute it.
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		String unitsElementName = "units";
		schema.addNumericMetric(unitsElementName, "Units",
				"Number of Units", MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC, EMetricProperty.HIDDEN);

		String clonedUnitsElementName = "cloned-units";
		schema.addNumericMetric(clonedUnitsElementName, "Cloned Units",
				"Number of units that are part of at least one clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// Coverage is derived as cloned-units / units. For example, 30 cloned out of 200 units
		// gives 0.15. It therefore depends on both hidden metrics being registered first.
		schema.addMetric(
				"clone-coverage",
				schema.createDivisionMetricSource(clonedUnitsElementName,
						unitsElementName), "Clone Coverage",
				"The relative amount of statements covered by at least one clone.", EMetricValueType.NUMERIC,
				null, EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Create indexes relevant for duplication analysis.
	 * 
	 * @throws ProjectConfigurationException
	 *             if indexes could not be created
	 */
	private static void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// All four indexes are created whether or not cloning is enabled, so the triggers' outputs
		// always have a target.
		proxy.createProjectIndex(RawCloneIndex.class);
		proxy.createProjectIndex(CloneInformationChangeIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Also registers the code duplication quality indicator if code languages
	 * are present.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {

		// The move-tracking option is registered globally before the language check, so it is
		// available even for projects with no code languages.
		template.registerGlobalOption(getOptionForField("disableOriginAnalysis"));
		
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			return;
		}
		
		// The longer COBOL default applies only when COBOL is the sole language. Mixed projects
		// keep the general default of 10. This assignment changes the field on this instance, so
		// it must run before the option is read below.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			cloneMinLength = DEFAULT_CLONE_MIN_LENGTH_COBOL;
		}

		// The options listed here are the cloning settings shown for the group. Their field names
		// must match the annotated fields exactly.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(
				CLONING_ANALYSIS_GROUP_NAME, getOptionForField("cloneMinLength"),
				getOptionForField("cloneClassSizeLimit"),
				getOptionForField("allowGaps"),
				cloneCoverageMetric, cloneFinding,
				getOptionForField("alertInconsistentChanges"),
				getOptionForField("ignorePatternList"));
		template.registerAnalysisGroup(group);
		// The indicator may already have been registered by another configuration, so it is reused
		// instead of being duplicated.
		QualityIndicatorTemplate redundancyIndicator = getOrCreateRedundancyIndicator(template);
		redundancyIndicator.addGroup(group);
	}

	/**
	 * Get or create the code duplication quality indicator.
	 */
	public static QualityIndicatorTemplate getOrCreateRedundancyIndicator(
			ConfigurationTemplate template) {
		QualityIndicatorTemplate qualityIndicator = template
				.getQualityIndicator(CLONING_QUALITY_INDICATOR_NAME);
		// This registers a new indicator on the template the first time, so later calls return the
		// same instance.
		if (qualityIndicator == null) {
			qualityIndicator = new QualityIndicatorTemplate(
					CLONING_QUALITY_INDICATOR_NAME);
			template.registerQualityIndicatorTemplate(qualityIndicator);
		}
		return qualityIndicator;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// This configuration depends on CoreMetricConfiguration, so that one must be applied as
		// well.
		return Arrays.asList(CoreMetricConfiguration.class);
	}
}
