package com.melnevo.index.configuration;

import com.melnevo.index.usage.MethodUsageCountIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configuration of the usage analysis, which counts how often methods are executed in production
 * (from uploaded ABAP SCOV data). Only used for projects analyzing ABAP.
 */
public class UsageConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public UsageConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Unlike registration below, the index is created for every project, whether or not ABAP
		// is analyzed.
		proxy.createProjectIndex(MethodUsageCountIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only the language set decides registration; the selected tools are ignored.
		if (languages.contains(ELanguage.ABAP)) {
			template.registerConfiguration(this);
		}
	}
}
