package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Base class for implementations of {@link IAnalysisContributor} that support
 * registering {@link AnalysisConfigurationBase} instances to be applied to
 * {@link ConfigurationTemplate} instances depending on whether a list of
 * {@link ELanguage} and {@link EAnalysisTool} matches.
 */
public abstract class AnalysisContributorBase implements IAnalysisContributor {

	/** Decider for configuration instances. */
	@FunctionalInterface
	protected interface IConfigurationDecider {

		/**
		 * Returns whether for the given set of languages and tools the
		 * configuration should be included.
		 */
		boolean shouldBeIncluded(Set<ELanguage> languages, Set<EAnalysisTool> tools);
	}

	/**
	 * Registration order is kept, so contributeToTemplate visits factories in the order they were
	 * registered; a factory may appear several times with different deciders.
	 */
	private final PairList<IFactory<AnalysisConfigurationBase, ProjectConfigurationException>, IConfigurationDecider> configurations = new PairList<>();

	/**
	 * Registers the factory of a configuration that is always included when
	 * contributing to a template.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
		// A decider that ignores both sets, so the configuration is contributed even when
		// languages and tools are empty.
		registerContributor(contributorFactory, (languages, tools) -> true);
	}

	/**
	 * Like {@link #registerContributor(IFactory)}, but only include the
	 * configuration if the given tool is selected analysis.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			EAnalysisTool tool) {
		// Captures the tool; an empty tool set never matches, so the factory is skipped then.
		registerContributor(contributorFactory, (languages, tools) -> tools.contains(tool));
	}

	/**
	 * Like {@link #registerContributor(IFactory)}, but only include the
	 * configuration if the given language is in the analysis.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			ELanguage language) {
		// Captures the language; the match is by set membership only, so any other languages
		// present do not matter.
		registerContributor(contributorFactory, (languages, tools) -> languages.contains(language));
	}

	/**
	 * Like {@link #registerContributor(IFactory)}, but only include the
	 * configuration if the analysis contains code languages.
	 */
	protected void registerCodeOnlyContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
		// Deferred to IndexBasedAnalysisConstants, so the notion of a code language is decided
		// there and not here.
		registerContributor(contributorFactory,
				(languages, tools) -> IndexBasedAnalysisConstants.containsCodeLanguage(languages));
	}

	/**
	 * Like {@link #registerContributor(IFactory)}, but only include the
	 * configuration if the given decider returns <code>true</code>.
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			IConfigurationDecider decider) {
		// Every overload ends here; the pair keeps factory and decider at the same index so
		// getFirst and getSecond stay aligned.
		configurations.add(contributorFactory, decider);
	}

	/** {@inheritDoc} */
	@Override
	public void contributeToTemplate(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Indexed loop over the pair list so factory and decider are read from the same position
		// i.
		for (int i = 0; i < configurations.size(); i++) {
			IConfigurationDecider decider = configurations.getSecond(i);
			if (decider.shouldBeIncluded(languages, tools)) {
				// A fresh configuration is created per call and only after the decider accepts, so
				// rejected factories are never invoked; a factory exception aborts the remaining
				// contributions.
				AnalysisConfigurationBase configuration = configurations.getFirst(i).create();
				configuration.registerQualityIndicators(template, languages, tools);
			}
		}
	}
}
