/*
 * Configures the general checks: three yellow findings with the findings groups task-tag,
 * commented-out-code and empty-block. They sit in an analysis group named "General Checks", in
 * category "General", under the code anomalies indicator. A parallel trigger receives the task tag
 * list. The base class records the schema entries before it calls createTriggers, and it adds the
 * taskTags option to the group after the findings.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the general, language independent checks: task tags (such as TODO) in comments,
 * commented-out code and empty blocks.
 */
public class GeneralChecksConfiguration extends SimpleFindingsConfigurationBase {

	/** The tags marking open tasks in comments. */
	@AConfigExposed(name = "Task tags", description = "The tags marking open tasks in comments.", visibility = EConfigVisibility.ADVANCED)
	public List<String> taskTags = new ArrayList<>(Arrays.asList("TODO", "FIXME", "HACK"));

	/** Constructor. */
	public GeneralChecksConfiguration() {
		// Only the indicator name is shared with the check framework findings here, so the group
		// joins the code anomalies indicator while its findings stay in category "General".
		super("General", "General Checks", AnalysisContributor.CODE_ANOMALIES_QI_NAME,
				IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES, "taskTags");
		addSimpleFinding("task-tag", "Task tag", EFindingEnablement.YELLOW,
				"A comment contains one of the configured task tags.");
		addSimpleFinding("commented-out-code", "Commented-out code", EFindingEnablement.YELLOW,
				"A comment contains code that was commented out.");
		addSimpleFinding("empty-block", "Empty block", EFindingEnablement.YELLOW,
				"A block contains neither statements nor a comment.");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder("com.melnevo.index.findings.GeneralChecksAnalysis", ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("task-tag.value", taskTags);
		proxy.createTrigger(trigger);
	}
}
