/*
 * Registers every FxCop rule from the shared manager as a finding for both C# and Visual Basic
 * code. The rule's category becomes the analysis group and its id the findings group, and the
 * enablement depends on the category.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.FxCopMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/** Registers the FxCop rules as findings of C# and Visual Basic code, grouped by rule category. */
public class FxCopConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FXCOP, FxCopMessageManager.getInstance().getFindingCategoryName(), EAnalysisTool.FXCOP.getName());
		FxCopMessageManager manager = FxCopMessageManager.getInstance();
		for (Rule rule : manager.getRules()) {
			// A rule in category "Security" or "Reliability", in any letter case, is enabled RED
			// in that group, while a rule in "Design" is YELLOW in group "Design".
			registerFinding(
					new FindingDescriptor(manager.getFindingsDescriptorNameFor(rule), tool, EnumSet.of(ELanguage.CS, ELanguage.VB),
							manager.getFindingEnablementFor(rule), rule.message),
					getGroup(manager.getAnalysisGroupNameFor(rule)), manager.getFindingsGroupNameFor(rule));
		}
		autoExpose();
	}
}
