package com.melnevo.index.configuration;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Configuration of the general, language independent checks: task tags (such as TODO) in comments,
 * commented-out code and empty blocks.
 */
public class GeneralChecksConfiguration extends AnalysisConfigurationBase {

	/** The finding category. */
	private static final String CATEGORY_NAME = "General";

	/** The findings by findings group (as used by the analysis). */
	private final Map<String, FindingDescriptor> findings = new LinkedHashMap<>();

	/** The tags marking open tasks in comments. */
	@AConfigExposed(name = "Task tags", description = "The tags marking open tasks in comments.", visibility = EConfigVisibility.ADVANCED)
	public List<String> taskTags = new ArrayList<>(Arrays.asList("TODO", "FIXME", "HACK"));

	/** Constructor. */
	public GeneralChecksConfiguration() {
		addSimpleFinding("task-tag", "Task tag", EFindingEnablement.YELLOW,
				"A comment contains one of the configured task tags.");
		addSimpleFinding("commented-out-code", "Commented-out code", EFindingEnablement.YELLOW,
				"A comment contains code that was commented out.");
		addSimpleFinding("empty-block", "Empty block", EFindingEnablement.YELLOW,
				"A block contains neither statements nor a comment.");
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
		TriggerBuilder trigger = new TriggerBuilder("com.melnevo.index.findings.GeneralChecksAnalysis", ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("task-tag.value", taskTags);
		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("General Checks");
		for (FindingDescriptor finding : findings.values()) {
			group.add(finding);
		}
		group.add(getOptionForField("taskTags"));
		template.registerAnalysisGroup(group);
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
		template.registerConfiguration(this);
	}
}
