/*
 * Builds the C# compiler warnings configuration. The constructor asks the shared message manager
 * for every rule and registers one C#-only finding per rule. The manager supplies the descriptor
 * name, enablement, analysis group and findings group, and autoExpose is called once all findings
 * are registered.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/** Registers the C# compiler warnings as findings, grouped by the category of the warning. */
public class CSCompilerWarningsConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	public CSCompilerWarningsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CS_COMPILER, CSCompilerWarningsMessageManager.getInstance().getFindingCategoryName(), EAnalysisTool.CS_COMPILER.getName());
		CSCompilerWarningsMessageManager manager = CSCompilerWarningsMessageManager.getInstance();
		for (Rule rule : manager.getRules()) {
			// Each rule goes into the analysis group whose name the manager returns for it,
			// fetched through getGroup, and the rule's message becomes the finding description.
			registerFinding(
					new FindingDescriptor(manager.getFindingsDescriptorNameFor(rule), tool, EnumSet.of(ELanguage.CS),
							manager.getFindingEnablementFor(rule), rule.message),
					getGroup(manager.getAnalysisGroupNameFor(rule)), manager.getFindingsGroupNameFor(rule));
		}
		autoExpose();
	}
}
