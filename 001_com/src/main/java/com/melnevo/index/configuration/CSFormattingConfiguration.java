package com.melnevo.index.configuration;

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
 * Configuration of the C# specific formatting checks: statements without braces, several statements in
 * one line and misplaced opening braces.
 */
public class CSFormattingConfiguration extends AnalysisConfigurationBase {

	/** The finding category. */
	private static final String CATEGORY_NAME = "Formatting";

	/** The findings by findings group (as used by the analysis). */
	private final Map<String, FindingDescriptor> findings = new LinkedHashMap<>();


	/** Constructor. */
	public CSFormattingConfiguration() {
		addSimpleFinding("missing-braces", "Missing braces", EFindingEnablement.YELLOW,
				"The body of a control statement is not enclosed in braces.");
		addSimpleFinding("multiple-statements", "Multiple statements in one line", EFindingEnablement.YELLOW,
				"A line contains more than one statement.");
		addSimpleFinding("brace-position", "Opening brace not on own line", EFindingEnablement.OFF,
				"An opening brace does not start a new line.");
		autoExpose();
	}

	/** Creates and adds a finding. */
	private void addSimpleFinding(String findingsGroup, String name, EFindingEnablement enablement, String description) {
		FindingDescriptor finding = new FindingDescriptor(name, EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.CS), enablement,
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
		TriggerBuilder trigger = new TriggerBuilder("com.melnevo.index.findings.CSFormattingAnalysis", ETriggerConcurrency.PARALLEL);

		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("C# Formatting");
		for (FindingDescriptor finding : findings.values()) {
			group.add(finding);
		}

		template.registerAnalysisGroup(group);
		template.getOrCreateQualityIndicatorTemplate("Formatting").addGroup(group);
		template.registerConfiguration(this);
	}
}
