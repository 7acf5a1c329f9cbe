/*
 * Configures TSLint as a Node.js linter, loading its rule and category definitions from two
 * bundled text files through the parent constructor. configureProject builds an expensive,
 * parallel trigger for the TSLint findings synchronizer. It checks and passes an optional custom
 * settings file and an optional executable path, checks that the linter can run, then creates the
 * trigger and hands over to the parent. Groups whose name contains "other" or "stylistic" get no
 * quality indicator, and indicators and both options are registered only when TSLint is a selected
 * tool.
 */
package com.melnevo.index.configuration.tools;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.string.StringUtils;

public class TSLintConfiguration extends NodeJsLinterConfiguration {

	/**
	 * Resource paths of the rule and category lists, passed to the parent constructor.
	 */
	private static final String TSLINT_RULES_FILE = "tslint/rules.txt";
	private static final String TSLINT_CATEGORIES_FILE = "tslint/categories.txt";

    /** Absolute path to a custom tslint rule file */
    @AConfigExposed(name = "TSLint settings file", description = "Absolute path to a custom TSLint settings file", visibility = EConfigVisibility.EXPERT)
    public String settingsFile;

	/** Path to the tslint executable file. */
	@AConfigExposed(name = "TSLint executable path", description = "Absolute path to the TSLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String tslintExecutablePath;

	public TSLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.TSLINT, "TSLint", "JavaScript", TSLINT_RULES_FILE, TSLINT_CATEGORIES_FILE);
		
        autoExpose();
    }

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder("com.melnevo.index.findings.TSLintFindingsSynchronizer",
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
        if (!StringUtils.isEmpty(settingsFile)) {
        	// Only the settings file is checked for existence, not the executable path. A missing
        	// file aborts configuration before any trigger is created.
        	if (!new File(settingsFile).exists()) {
				throw new ProjectConfigurationException("Specified settingsfile could not be found: " + settingsFile);
			}
            triggerBuilder.addBlockParameter("settings-file.file", settingsFile);
        }
		if (!StringUtils.isEmpty(tslintExecutablePath)) {
			triggerBuilder.addBlockParameter("ts-lint-path.file", tslintExecutablePath);
		}

		// The configured path, which may be null, is passed on unchanged. The check counts a run
		// as successful when its stderr mentions "tslint", and it runs before createTrigger.
		checkLinterAvailable("tslint", tslintExecutablePath, result -> result.getStderr().contains("tslint"));

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// The substring tests are case-sensitive: "other rules" gets no indicator, but "Other
		// rules" falls through to the parent.
		if (groupName.contains("other") || groupName.contains("stylistic")) {
			return null;
		}
		return super.determineQualityIndicator(template, groupName);
	}

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Unlike the StyleCop configuration, only the tool set is checked here, not the languages.
		if (!tools.contains(EAnalysisTool.TSLINT)) {
            return;
        }
		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("tslintExecutablePath"));
    }
}
