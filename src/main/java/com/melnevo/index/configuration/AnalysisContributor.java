package com.melnevo.index.configuration;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseAnalysisConfiguration;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * Registers the analysis configurations contributed in this project.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/** The name of the code anomalies quality indicator. */
	public static final String CODE_ANOMALIES_QI_NAME = "Code Anomalies";

	/** Registers all analysis configurations of this project. */
	public AnalysisContributor() {
		// Language-specific contributors pass an ELanguage to registerContributor, while
		// registerCodeOnlyContributor is used for the checks-style configurations. When adding a
		// configuration, pick the variant that matches the languages it should apply to.
		registerContributor(CoreConfiguration::new);
		registerContributor(PreCommitAnalysisConfiguration::new);

		registerContributor(ArchitectureAnalysisConfiguration::new);

		registerCodeOnlyContributor(FormattingConfiguration::new);
		registerContributor(NamingConventionConfiguration::new);
		registerCodeOnlyContributor(GeneralChecksConfiguration::new);

		registerContributor(TestCoverageConfiguration::new);
		registerContributor(ReviewConfiguration::new);
		registerContributor(CSFormattingConfiguration::new, ELanguage.CS);

		registerCodeOnlyContributor(ChecksConfiguration::new);

		registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(DataflowAnalysisConfiguration::new);
		registerContributor(TaintAnalysisConfiguration::new);

		registerContributor(TestGapConfiguration::new);

		registerContributor(MagikConfiguration::new, ELanguage.MAGIK);
		registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);
		registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);

		registerContributor(UsageConfiguration::new);
		registerContributor(TeamAnalysisConfiguration::new);
	}

	/**
	 * Returns the Code Anomalies quality indicator, creating and registering it if
	 * not already done.
	 * 
	 * @param template the configuration template to which to add the indicator if
	 *                 missing.
	 * @return a quality indicator
	 */
	public static QualityIndicatorTemplate getOrCreateCodeAnomaliesIndicator(ConfigurationTemplate template) {
		// The name is the only key, so every caller passing the same template gets the same
		// indicator instance. Several configurations can therefore add groups to "Code Anomalies"
		// without creating duplicates.
		return template.getOrCreateQualityIndicatorTemplate(AnalysisContributor.CODE_ANOMALIES_QI_NAME);
	}

}
