/*
 * Builds the StyleCop tool configuration for C# code. At construction it reads the bundled default
 * settings file and collects the rules whose "Enabled" property is false. It then registers one
 * finding per rule known to StyleCopRuleManager, set to OFF for those rules and YELLOW for all
 * others. configureProject adds a parallel trigger for the StyleCop findings synchronizer, with
 * the optional custom settings file as a parameter, before handing over to the base class. Rule
 * groups map to quality indicators by group name, and indicators plus the settings-file option are
 * registered only when both C# and StyleCop are selected.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class StyleCopConfiguration extends ToolConfigurationBase {

	/**
	 * Optional expert option; while it is null or empty, the trigger gets no settings-file
	 * parameter. It has no initializer, so it is still null while the constructor runs, which is
	 * why the constructor reads only the bundled default file.
	 */
	@AConfigExposed(name = "StyleCop settings file", description = "Absolute path to a custom style cop settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	public StyleCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.STYLECOP, "stylecop", EAnalysisTool.STYLECOP.getName());

		try {
			// The disabled names are loaded once, before the loop, so each rule's enablement is a
			// set lookup; any parse or I/O failure is wrapped in ProjectConfigurationException.
			Set<String> disabledRuleNames = loadDisabledRuleNames();

			for (StyleCopRuleManager.RuleDescription rule : StyleCopRuleManager.getInstance().getRules()) {
				EFindingEnablement enablement = EFindingEnablement.YELLOW;
				// Matching uses the rule name, not its id, because the settings file identifies
				// rules by their Name attribute.
				if (disabledRuleNames.contains(rule.getName())) {
					enablement = EFindingEnablement.OFF;
				}
				FindingDescriptor finding = new FindingDescriptor(rule.getPrettyName(), tool, EnumSet.of(ELanguage.CS), enablement,
						rule.getDescription());
				// The third argument has the form "Name (Id)", built from the rule's name and its
				// id.
				registerFinding(finding, getGroup(rule.getGroup()), rule.getName() + " (" + rule.getId() + ")");
			}
		} catch (SolmeRioException | SAXException | IOException e) {
			throw new ProjectConfigurationException(e);
		}

		autoExpose();
	}

	/**
	 * Load the rule-"enabled" settings from the stylecop config entries.
	 */
	private Set<String> loadDisabledRuleNames() throws SAXException, IOException {
		File settingsFile = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile("stylecop/default.stylecop");
		Document document = XMLUtils.parse(settingsFile);

		Set<String> disabledRuleNames = new HashSet<>();

		// getElementsByTagName finds Rule elements at any depth of the settings document; several
		// elements with the same Name add a single entry to the set.
		for (Element ruleElement : XMLUtils.elementNodes(document.getElementsByTagName("Rule"))) {
			if (isDisabledRule(ruleElement)) {
				disabledRuleNames.add(ruleElement.getAttribute("Name"));
			}
		}
		return disabledRuleNames;
	}

	/**
	 * A rule counts as disabled only if its RuleSettings child has a BooleanProperty named
	 * "Enabled" whose text does not parse as true. A missing RuleSettings or a missing Enabled
	 * property leaves the rule enabled.
	 */
	private boolean isDisabledRule(Element ruleElement) {
		Element settingsElement = XMLUtils.getNamedChild(ruleElement, "RuleSettings");
		if (settingsElement == null) {
			return false;
		}

		for (Element booleanPropertyElement : XMLUtils.getNamedChildren(settingsElement, "BooleanProperty")) {
			if ("Enabled".equals(booleanPropertyElement.getAttribute("Name"))) {
				// The text is lowercased before parsing, so "False" disables the rule, "TRUE"
				// keeps it enabled, and any other text, such as "no", also disables it.
				return !Boolean.parseBoolean(booleanPropertyElement.getTextContent().toLowerCase());
			}
		}

		return false;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		TriggerBuilder triggerBuilder = new TriggerBuilder("com.melnevo.index.findings.StyleCopFindingsSynchronizer",
				ETriggerConcurrency.PARALLEL);

		if (!StringUtils.isEmpty(settingsFile)) {
			triggerBuilder.addBlockParameter("settings-file.file", settingsFile);
		}

		proxy.createTrigger(triggerBuilder);

		// The trigger is created before the base class configures the project.
		super.configureProject(proxy);
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// groupName must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (groupName) {
			case "Naming Rules":
				return template.getOrCreateQualityIndicatorTemplate("Naming");
			case "Documentation Rules":
				return template.getOrCreateQualityIndicatorTemplate("Documentation");
			case "Readability Rules":
			// Readability, layout, spacing and ordering rules all share the "Formatting"
			// indicator.
			case "Layout Rules":
			case "Spacing Rules":
			case "Ordering Rules":
				return template.getOrCreateQualityIndicatorTemplate("Formatting");
			default:
				return super.determineQualityIndicator(template, groupName);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Nothing is registered unless both C# is among the languages and StyleCop is among the
		// tools.
		if (!languages.contains(ELanguage.CS) || !tools.contains(EAnalysisTool.STYLECOP)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}
}
