/*
 * Registers one configuration factory per analysis tool, keyed by its EAnalysisTool value; the
 * custom findings tools share one generic configuration class that takes the tool as argument.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Contributor for all anomaly contributions.
 */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Constructor. */
	public AnalysisToolsContributor() {
		registerContributor(FindbugsConfiguration::new, EAnalysisTool.FINDBUGS);

		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);

		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);

		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);

		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);

		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);

		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);

		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);

		// Only a constructor reference is passed, so the Code Inspector configuration, whose
		// constructor reads rule and enablement files from bundle resources, is not built here.
		registerContributor(CodeInspectorConfiguration::new, EAnalysisTool.CODE_INSPECTOR);

		registerContributor(ESLintConfiguration::new, EAnalysisTool.ESLINT);

		registerContributor(TSLintConfiguration::new, EAnalysisTool.TSLINT);

		registerContributor(CustomExternalMetricsConfiguration::new, EAnalysisTool.CUSTOM_METRICS);

		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);

		// one generic contributor per custom findings tool
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			// Each loop pass has its own effectively final tool, so every lambda builds a
			// configuration for the tool it is registered with.
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool), tool);
		}
	}

}
