package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Registers the Pylint messages as Python findings, grouped by message category. The rules are read from the bundled JSON rule file; findings are uploaded from the tool's
 * reports, so no trigger is created.
 */
public class PylintConfiguration extends ToolConfigurationBase {

	/** The bundled rule file. */
	private static final String RULES_FILE = "pylint/pylint-rules.json";

	/** Constructor. */
	public PylintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PYLINT, "pylint", EAnalysisTool.PYLINT.getName());
		try {
			// The whole file is parsed before the first registration, so a read or JSON error
			// registers no finding.
			Rule[] rules = JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(
					BundleContext.getInstance().getResourceManager().getResourceAsFile(RULES_FILE)), Rule[].class);
			for (Rule rule : rules) {
				// Findings apply to Python files only and start out YELLOW. The name is "type
				// (id)", and the rule id is its key.
				registerFinding(new FindingDescriptor(rule.type + " (" + rule.id + ")", tool, EnumSet.of(ELanguage.PYTHON),
						EFindingEnablement.YELLOW, rule.message), getGroup(rule.category), rule.id);
			}
		} catch (IOException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
		// Runs after all findings are registered.
		autoExpose();
	}
}
