package org.solmerio.engine.index.configuration.model;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of the configurations of analyses. A configuration registers its
 * groups, options and quality indicators at a {@link ConfigurationTemplate} and
 * configures projects (indexes, triggers, metrics) when it is executed.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	/**
	 * Registers the analysis groups, global options and quality indicators of
	 * this configuration at the template, depending on the languages and tools.
	 */
	public abstract void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools);

	/**
	 * Returns whether this configuration is executed for every project (as
	 * opposed to only when one of its items is selected). Default: false.
	 */
	public boolean isCoreConfiguration() {
		// A core configuration runs for every project, whatever items are selected.
		return false;
	}

	/** Returns the configurations that must be executed (before) whenever this one is. Default: none. */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The empty list is immutable, so callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * Returns a modifier applied to the project after all configurations were
	 * executed, or null (the default).
	 */
	public ProjectConfigurationModifierBase provideConfigurationModifier() {
		// Null means no modifier is applied. Overrides may return one to adjust the project after
		// every configuration has run.
		return null;
	}

	/**
	 * Applies the options set for the given quality indicator to the project.
	 * Does nothing by default.
	 */
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// nothing to do by default
	}
}
