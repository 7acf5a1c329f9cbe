/*
 * Sets up PC-Lint for C/C++. The constructor turns each rule of the bundled JSON file into a
 * finding, grouped by rule category. configureProject adds an expensive, parallel trigger for the
 * PC-Lint findings synchronizer and passes the two exposed paths only when they are set.
 * registerQualityIndicators registers the configuration and both path options, but only when
 * PC-Lint is among the selected tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of PC-Lint, which Melnevo runs itself on C/C++ code. The messages are read from
 * the bundled JSON rule file.
 */
public class PCLintConfiguration extends ToolConfigurationBase {

	/** System property naming the PC-Lint executable used when no path is configured. */
	private static final String EXECUTABLE_PROPERTY = "com.melnevo.pclint.executable";

	/** The bundled rule file. */
	private static final String RULES_FILE = "pclint/pclint-rules.json";

	/** Absolute path to a custom PC-Lint settings (.lnt) file. */
	@AConfigExposed(name = "PC-Lint settings file", description = "Absolute path to a custom PC-Lint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/** Path to the PC-Lint executable. */
	@AConfigExposed(name = "PC-Lint executable path", description = "Absolute path to the PC-Lint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String pcLintExecutablePath;

	/** Constructor. */
	public PCLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PC_LINT, "pclint", EAnalysisTool.PC_LINT.getName());
		try {
			// If reading or parsing the file fails, no rule is registered and the error is
			// rethrown as ProjectConfigurationException.
			Rule[] rules = JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(
					BundleContext.getInstance().getResourceManager().getResourceAsFile(RULES_FILE)), Rule[].class);
			for (Rule rule : rules) {
				EFindingEnablement enablement = EFindingEnablement.YELLOW;
				// The match ignores case, so a category of "info" or "INFO" switches the finding
				// off, while for example "Warning" keeps YELLOW.
				if ("Info".equalsIgnoreCase(rule.category) || "Elective Note".equalsIgnoreCase(rule.category)) {
					enablement = EFindingEnablement.OFF;
				}
				// The descriptor name joins type and id, so type "Unused variable" with id "42"
				// becomes "Unused variable (42)". The id is also used as the findings group.
				registerFinding(new FindingDescriptor(rule.type + " (" + rule.id + ")", tool, EnumSet.of(ELanguage.CPP),
						enablement, rule.message), getGroup(rule.category), rule.id);
			}
		} catch (IOException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
		autoExpose();
	}

	/**
	 * Returns the PC-Lint executable used when no path is configured: the value of the system
	 * property {@value #EXECUTABLE_PROPERTY}, or "lint-nt" (expected on the search path).
	 */
	public static String getFallbackPCLintExecutable() {
		// The property is read on every call, so a change at runtime affects later calls.
		// "lint-nt" is returned when the property is unset.
		return System.getProperty(EXECUTABLE_PROPERTY, "lint-nt");
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The synchronizer is named by a string, so renaming that class is not caught at compile
		// time.
		TriggerBuilder triggerBuilder = new TriggerBuilder("com.melnevo.index.findings.PCLintFindingsSynchronizer",
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		// Unset or empty options are left out rather than passed to the trigger as empty values.
		if (!StringUtils.isEmpty(settingsFile)) {
			triggerBuilder.addBlockParameter("settings-file.file", settingsFile);
		}
		if (!StringUtils.isEmpty(pcLintExecutablePath)) {
			triggerBuilder.addBlockParameter("pc-lint-path.file", pcLintExecutablePath);
		}
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// When PC-Lint is not among the selected tools, nothing is registered, not even the base
		// class's indicators, whatever the languages are.
		if (!tools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		// These strings must equal the field names settingsFile and pcLintExecutablePath, so
		// renaming either field means updating it here too.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("pcLintExecutablePath"));
	}
}
