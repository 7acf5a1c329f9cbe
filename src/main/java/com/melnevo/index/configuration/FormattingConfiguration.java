/*
 * Configures the formatting analysis: three findings in the category "Formatting", one analysis
 * group of the same name under an indicator also named "Formatting", and one parallel trigger that
 * receives the maximum line length. The base class first writes the findings as schema entries and
 * then calls createTriggers. When it builds the group, it adds the findings first and then the
 * maxLineLength option.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the language independent formatting checks of source code: overlong lines, mixed
 * indentation and trailing whitespace.
 */
public class FormattingConfiguration extends SimpleFindingsConfigurationBase {

	/** The number of characters a line may have at most. */
	@AConfigExposed(name = "Maximum line length", description = "The number of characters a line may have at most.", visibility = EConfigVisibility.ADVANCED)
	public int maxLineLength = 120;

	/** Constructor. */
	public FormattingConfiguration() {
		// The option name must equal the field name declared above, because the base class passes
		// each name to getOptionForField when it builds the group.
		super("Formatting", "Formatting", "Formatting", IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES,
				"maxLineLength");
		// The first argument is the findings group key of the schema entry. Trailing whitespace
		// below starts off, while the other two start yellow.
		addSimpleFinding("line-too-long", "Line too long", EFindingEnablement.YELLOW,
				"A line is longer than the configured maximum line length.");
		addSimpleFinding("mixed-indentation", "Mixed indentation", EFindingEnablement.YELLOW,
				"A line is indented with both tabs and spaces.");
		addSimpleFinding("trailing-whitespace", "Trailing whitespace", EFindingEnablement.OFF,
				"A line ends with whitespace.");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder("com.melnevo.index.findings.FormattingAnalysis", ETriggerConcurrency.PARALLEL);
		// The limit is handed over as a string, so the default of 120 reaches the trigger as
		// "120".
		trigger.addBlockParameter("max-line-length.value", String.valueOf(maxLineLength));
		proxy.createTrigger(trigger);
	}
}
