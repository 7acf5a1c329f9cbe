/*
 * Sets up the redundant literal analysis: a project index and an updater trigger for each project,
 * plus registration with the template.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the redundant literal analysis, which counts literals occurring in several places. */
public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Returns a constant value, independent of any project settings.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index is created before the trigger that uses the updater class to write it.
		proxy.createProjectIndex(RedundantLiteralIndex.class);
		// The trigger runs the updater with OUTPUT_ISOLATED concurrency, as named by the engine
		// enum.
		proxy.createTrigger(new TriggerBuilder(RedundantLiteralIndexUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registration happens for every language and tool set; neither parameter is read.
		template.registerConfiguration(this);
	}
}
