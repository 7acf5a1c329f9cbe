/*
 * Configures ESLint on top of the shared Node.js linter setup, passing its rules and categories
 * files to the base class. configureProject builds a parallel, expensive trigger for the ESLint
 * findings synchronizer and forwards the two expert options as block parameters when they are set.
 * It then checks that the linter runs, creates the trigger and hands over to the base
 * configuration. Four rule ids get a fixed YELLOW enablement, and groups whose names contain
 * "other" or "strict" get no quality indicator.
 */
package com.melnevo.index.configuration.tools;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.HashMap;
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

/**
 * A configuration for ESLint.
 */
public class ESLintConfiguration extends NodeJsLinterConfiguration {

	/** ESLint rules file. */
	private static final String ESLINT_RULES_FILE = "eslint/rules.txt";

	/** ESLint rules categories file. */
	private static final String ESLINT_CATEGORIES_FILE = "eslint/categories.txt";

	/**
	 * Rule ids whose enablement is fixed to YELLOW whatever the inherited default is. Filled once
	 * in the static block and only read by getFindingEnablement.
	 */
	private static final HashMap<String, EFindingEnablement> ENABLEMENT_OVERRIDE;

	static {
		ENABLEMENT_OVERRIDE = new HashMap<>();
		ENABLEMENT_OVERRIDE.put("comma-dangle", EFindingEnablement.YELLOW);
		ENABLEMENT_OVERRIDE.put("no-extra-semi", EFindingEnablement.YELLOW);
		ENABLEMENT_OVERRIDE.put("no-irregular-whitespace", EFindingEnablement.YELLOW);
		ENABLEMENT_OVERRIDE.put("no-unreachable", EFindingEnablement.YELLOW);
	}

	/** Custom settings file. */
	@AConfigExposed(name = "ESLint settings file", description = "Absolute path to a custom ESLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/** Path to the ESLint executable */
	@AConfigExposed(name = "ESLint executable path", description = "Absolute path to the ESLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String eslintExecutablePath;

	/** Constructor. */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, "ESLint", "JavaScript", ESLINT_RULES_FILE, ESLINT_CATEGORIES_FILE);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The synchronizer is named by a fully qualified string rather than a class literal, so
		// renaming or moving that class is not caught at compile time.
		TriggerBuilder triggerBuilder = new TriggerBuilder(
				"com.melnevo.index.findings.ESLintFindingsSynchronizer", ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		// forward settings-file option, if set
		if (!StringUtils.isEmpty(settingsFile)) {
			// Only the settings file is checked for existence. A missing file aborts configuration
			// before any trigger is created.
			if (!new File(settingsFile).exists()) {
				throw new ProjectConfigurationException("Specified settingsfile could not be found: " + settingsFile);
			}
			triggerBuilder.addBlockParameter("settings-file.file", settingsFile);
		}

		if (!StringUtils.isEmpty(eslintExecutablePath)) {
			triggerBuilder.addBlockParameter("es-lint-path.file", eslintExecutablePath);
		}

		// The linter counts as available only if it exits with code 0 and prints its version (e.g.
		// "v8.57.1"); a configured executable path takes part in the check.
		checkLinterAvailable("eslint", eslintExecutablePath, result -> {
			return result.getReturnCode() == 0 && result.getStdout().startsWith("v");
		});

		// The trigger is created only after both options are forwarded and the availability check
		// has run. super.configureProject is called afterwards.
		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	protected EFindingEnablement getFindingEnablement(String ruleId) {
		if (ENABLEMENT_OVERRIDE.containsKey(ruleId)) {
			// For example, "no-extra-semi" yields YELLOW, while an id not in the map, such as
			// "eqeqeq", falls through to the inherited enablement.
			return ENABLEMENT_OVERRIDE.get(ruleId);
		}
		return super.getFindingEnablement(ruleId);
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
			String groupName) {
		// the "other" and "strict" groups are not assigned to any quality indicator
		if (groupName.contains("other") || groupName.contains("strict")) {
			// This is a substring match, so names like "strict-mode" or "others" also get no
			// quality indicator.
			return null;
		}
		return super.determineQualityIndicator(template, groupName);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The ESLint groups and options are registered only when ESLint is among the selected
		// tools.
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);

		// These strings must match the field names exactly, so renaming either field requires
		// updating them.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("eslintExecutablePath"));
	}
}
