/*
 * Configures the team analysis, which has no findings or analysis group. A single boolean option
 * decides whether project setup creates the code ownership index and its synchronizer trigger. The
 * option is registered as a global option, and the configuration is always registered with the
 * template, whether the analysis is enabled or not.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the team analysis, which records which developers changed which code (code
 * ownership), e.g. for the code ownership treemap. Can be switched off per project.
 */
public class TeamAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Whether the team analysis is enabled. */
	@AConfigExposed(name = "Enable team analysis", description = "Records which developers changed which code.", visibility = EConfigVisibility.EXPERT)
	public boolean teamAnalysisEnabled = true;

	/** Constructor. */
	public TeamAnalysisConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// When disabled, the project gets neither the index nor the trigger, but the option stays
		// registered so it can be switched back on.
		if (!teamAnalysisEnabled) {
			return;
		}
		proxy.createProjectIndex(CodeOwnershipIndex.class);
		// This trigger runs with OUTPUT_ISOLATED concurrency, unlike the PARALLEL triggers of the
		// findings configurations.
		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.code_ownership.CodeOwnershipSynchronizer",
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// There is no analysis group to hold the option, so it is registered with the template
		// directly, under the same field name that is declared above.
		template.registerGlobalOption(getOptionForField("teamAnalysisEnabled"));
		template.registerConfiguration(this);
	}
}
