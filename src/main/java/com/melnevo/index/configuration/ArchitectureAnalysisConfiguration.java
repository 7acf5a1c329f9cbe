/*
 * Sets up architecture conformance analysis for a project. It creates dependency, type, module,
 * assessment and reference indexes, plus two named indexes for external architecture uploads. It
 * then registers the triggers that fill and analyze those indexes and adds findings schema entries
 * for its two findings. registerQualityIndicators separately exposes an "Architecture" quality
 * indicator with one conformance group, but only when the project has at least one supported
 * language. The single exposed option, whether third-party dependencies are included, is read when
 * the triggers are built and reaches the dependency synchronizer as a block parameter.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.metrics.ArchitectureMetricsIndexSynchronizer;
import com.melnevo.index.architecture.metrics.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndexSynchronizer;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Main entry point for architecture analysis.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Name of the index keeping track of changes relevant for external architecture
	 * uploads.
	 */
	public static final String EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX = "external-architecture-upload-changes";
	/**
	 * Name of the index keeping track of the commit tree relevant for external
	 * architecture uploads.
	 */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/**
	 * The same name is used for the findings schema entries and for the analysis group, so
	 * findings and their settings fall under one group.
	 */
	public static final String ARCHITECTURE_CONFORMANCE_GROUP = "Architecture Conformance";

	/**
	 * Set of languages for which architecture analysis is supported and for which
	 * an analysis group is created.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP,
			ELanguage.XML, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.MAGIK, ELanguage.MATLAB, ELanguage.PHP,
			ELanguage.HANA_VIEW, ELanguage.IEC61131);

	/** Whether dependencies to 3rd-party code are included. */
	@AConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider dependencies to 3rd-party code for which the content is not available in Melnevo.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Defaults to RED here and YELLOW for unmatched types; getItemValue turns these into the
	 * profile values "RED" and "YELLOW".
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");

	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Types that could not be mapped to an architecture component");

	/**
	 * autoExpose runs here, before registerQualityIndicators looks up the option with
	 * getOptionForField by the field's name.
	 */
	public ArchitectureAnalysisConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are created before the triggers, and the findings schema entries are added last
		// under the shared group name.
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, policyViolationFinding.getName(), policyViolationFinding);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The two DependencyListIndex instances differ only by their names, "dependencies" and
		// "inverse-dependencies".
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);

		// The names of these two indexes are public constants, so other code can open the same
		// indexes by name.
		proxy.createProjectIndex(RepositoryChangeIndex.class, EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(TypeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(
				new TriggerBuilder(ProjectModuleIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder dependencySynchronizer = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// The field's current value becomes the string "true" or "false" under
		// third-party-dependencies.include and is fixed when the trigger is built.
		dependencySynchronizer.addBlockParameter("third-party-dependencies.include",
				String.valueOf(includeThirdPartyDependencies));
		proxy.createTrigger(dependencySynchronizer);

		// Referenced by its fully qualified name as a string, so the compiler does not catch a
		// rename of that class here.
		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.architecture.IndexBasedArchitectureAnalysis",
				ETriggerConcurrency.OUTPUT_ISOLATED));

		// The cleaner uses PARALLEL concurrency, while the synchronizers and analysis above are
		// OUTPUT_ISOLATED.
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));
		// Both reference synchronizers are scheduled with MAX_DELTA_SIZE set to "1".
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, String.valueOf(1)));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, String.valueOf(1)));

		createExternalArchitectureUploadTriggers(proxy);
	}

	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Change retrieval goes through the shared periodic-trigger helper, and the persister is a
		// separate PARALLEL trigger; both are named by string.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder("com.melnevo.index.architecture.ExternalArchitectureUploadChangeRetriever"));
		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.architecture.ExternalArchitectureUploadPersister",
				ETriggerConcurrency.PARALLEL));
	}

	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		// MERGE_INPUT_DELTAS is set to "true" only for this metrics synchronizer, not for the
		// mapping synchronizer above it.
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// avoid showing the architecture quality indicator in case the project contains
		// only languages which are not supported, as this would generate no useful
		// output
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			// For example, languages {JAVA, SIMULINK} intersect to {JAVA} and the group is
			// registered, whereas {SIMULINK} alone intersects to nothing and returns here.
			return;
		}

		// The option name passed to getOptionForField must stay equal to the field name
		// includeThirdPartyDependencies.
		AnalysisGroupDescriptor conformanceGroup = new AnalysisGroupDescriptor(
				ARCHITECTURE_CONFORMANCE_GROUP, new ConfigurationItemBase[] { this.policyViolationFinding,
						this.unmatchedTypesFinding, getOptionForField("includeThirdPartyDependencies") });

		// The group is registered along with the QI that refers to it, because profile creation
		// later resolves the QI's group names through template.getAnalysisGroup.
		template.registerAnalysisGroup(conformanceGroup);

		template.registerQualityIndicatorTemplate(
				new QualityIndicatorTemplate("Architecture", conformanceGroup));
	}
}
