package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configuration of the copyright license analysis, which records the licenses of the files (e.g. for the
 * license treemap).
 */
public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase {

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// The value is constant, with no check of the project.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Only the license index is created, and no trigger is registered by this configuration.
		proxy.createProjectIndex(CopyrightLicenseIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The configuration is registered regardless of the given languages and tools, which are
		// not consulted.
		template.registerConfiguration(this);
	}
}
