/*
 * Registers each Cppcheck rule from the shared manager as a C/C++ finding. The manager derives the
 * group names and the enablement from the rule's severity category, so this class only passes them
 * on to registerFinding.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/** Registers the Cppcheck rules as C/C++ findings, grouped by Cppcheck severity. */
public class CppcheckConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	public CppcheckConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CPPCHECK, CppcheckMessageManager.getInstance().getFindingCategoryName(), EAnalysisTool.CPPCHECK.getName());
		CppcheckMessageManager manager = CppcheckMessageManager.getInstance();
		for (Rule rule : manager.getRules()) {
			// A rule whose category is "error" lands in analysis group "Cppcheck error" with its
			// id as findings group and is enabled RED. Category "information" gives OFF, and every
			// other category gives YELLOW.
			registerFinding(
					new FindingDescriptor(manager.getFindingsDescriptorNameFor(rule), tool, EnumSet.of(ELanguage.CPP),
							manager.getFindingEnablementFor(rule), rule.message),
					getGroup(manager.getAnalysisGroupNameFor(rule)), manager.getFindingsGroupNameFor(rule));
		}
		autoExpose();
	}
}
