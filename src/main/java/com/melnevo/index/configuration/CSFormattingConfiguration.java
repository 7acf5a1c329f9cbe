/*
 * Configures the C# formatting checks as a findings group limited to C#. It defines three simple
 * findings: two enabled as yellow by default and the brace-position check switched off. The
 * trigger runs the analysis that reports these findings, with parallel concurrency.
 */
package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the C# specific formatting checks: statements without braces, several statements in
 * one line and misplaced opening braces.
 */
public class CSFormattingConfiguration extends SimpleFindingsConfigurationBase {

	/** Constructor. */
	public CSFormattingConfiguration() {
		super("Formatting", "C# Formatting", "Formatting", EnumSet.of(ELanguage.CS));
		// Each call takes a finding id, a display name, a default enablement and a description.
		addSimpleFinding("missing-braces", "Missing braces", EFindingEnablement.YELLOW,
				"The body of a control statement is not enclosed in braces.");
		addSimpleFinding("multiple-statements", "Multiple statements in one line", EFindingEnablement.YELLOW,
				"A line contains more than one statement.");
		addSimpleFinding("brace-position", "Opening brace not on own line", EFindingEnablement.OFF,
				"An opening brace does not start a new line.");
		// This stays after the addSimpleFinding calls, so all three findings exist when it runs.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The analysis is named by a string holding its fully qualified class name, so the
		// compiler does not catch a renamed or moved class.
		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.findings.CSFormattingAnalysis", ETriggerConcurrency.PARALLEL));
	}
}
