package com.melnevo.index.configuration;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the language independent formatting checks of source code: overlong lines, mixed
 * indentation and trailing whitespace.
 */
public class FormattingConfiguration extends AnalysisConfigurationBase {

	/** The finding category. */
	private static final String CATEGORY_NAME = "Formatting";

	/** The findings by findings group (as used by the analysis). */
	private final Map<String, FindingDescriptor> findings = new LinkedHashMap<>();

	/** The number of characters a line may have at most. */
	@AConfigExposed(name = "Maximum line length", description = "The number of characters a line may have at most.", visibility = EConfigVisibility.ADVANCED)
	public int maxLineLength = 120;

	/** Constructor. */
	public FormattingConfiguration() {
		addSimpleFinding("line-too-long", "Line too long", EFindingEnablement.YELLOW,
				"A line is longer than the configured maximum line length.");
		addSimpleFinding("mixed-indentation", "Mixed indentation", EFindingEnablement.YELLOW,
				"A line is indented with both tabs and spaces.");
		addSimpleFinding("trailing-whitespace", "Trailing whitespace", EFindingEnablement.OFF,
				"A line ends with whitespace.");
		autoExpose();
	}

	/** Creates and adds a finding. */
	private void addSimpleFinding(String findingsGroup, String name, EFindingEnablement enablement, String description) {
		FindingDescriptor finding = new FindingDescriptor(name, EAnalysisTool.MELNEVO, EnumSet.copyOf(IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES), enablement,
				description);
		findings.put(findingsGroup, finding);
		addFinding(finding);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (Map.Entry<String, FindingDescriptor> entry : findings.entrySet()) {
			proxy.addFindingsSchemaEntry(CATEGORY_NAME, entry.getKey(), entry.getValue());
		}
		TriggerBuilder trigger = new TriggerBuilder("com.melnevo.index.findings.FormattingAnalysis", ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter("max-line-length.value", String.valueOf(maxLineLength));
		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Formatting");
		for (FindingDescriptor finding : findings.values()) {
			group.add(finding);
		}
		group.add(getOptionForField("maxLineLength"));
		template.registerAnalysisGroup(group);
		template.getOrCreateQualityIndicatorTemplate("Formatting").addGroup(group);
		template.registerConfiguration(this);
	}
}
