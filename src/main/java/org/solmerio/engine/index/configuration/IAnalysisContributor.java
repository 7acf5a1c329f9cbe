package org.solmerio.engine.index.configuration;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/** Contributes analysis configurations to {@link ConfigurationTemplate}s. */
public interface IAnalysisContributor {

	/** Registers the configurations relevant for the given languages and tools at the template. */
	void contributeToTemplate(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException;
}
