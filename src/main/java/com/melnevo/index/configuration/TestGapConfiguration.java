/*
 * Declares the indices and triggers behind test gap analysis. registerQualityIndicators records
 * from the project's languages and tools which optional method mappings are needed, and
 * configureProject later reads those flags to decide which extra indices and triggers to create.
 * Because the flags start as false, a configureProject call without a preceding
 * registerQualityIndicators creates only the always-present indices and triggers.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.TestInfoIndex;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.abap.TemporaryScovUploadInfoIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Config for test gap indices. */
public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * Stays false until registerQualityIndicators sets it.
	 */
	private boolean enableDotNetMethodMapping;
	private boolean enableAbapMethodMapping;
	private boolean enableJavaScriptSourceMapping;

	/** Creates the synchronizers and the project index for the test gap findings. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// These four indices are created for every project, whatever the flags say.
		proxy.createProjectIndex(TestInfoIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);
		proxy.createProjectIndex(ExecutedMethodIndex.class);
		proxy.createProjectIndex(MethodIssueIndex.class);

		// .NET Method Mapping
		if (enableDotNetMethodMapping) {
			proxy.createProjectIndex(DotNetMethodMappingIndex.class);
			proxy.createProjectIndex(DotNetVersionIndex.class);
		}

		// ABAP Method Mapping
		if (enableAbapMethodMapping) {
			// Unlike the other mappings, this one also adds its own synchronizers, not just
			// indices.
			createAbapMethodMappingInfrastructure(proxy);
		}

		// JavaScript Sourcemaps
		if (enableJavaScriptSourceMapping) {
			proxy.createProjectIndex(JavaScriptSourceMappingIndex.class);
			proxy.createProjectIndex(JavaScriptSourceMapVersionIndex.class);
		}

		// Both always-present triggers run output-isolated.
		proxy.createTrigger(new TriggerBuilder("com.melnevo.index.testgap.TestGapSynchronizer",
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Declares the indices and synchronizers for the ABAP method mapping. */
	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(AbapIncludeIndex.class);
		proxy.createProjectIndex(AbapScovMethodMappingIndex.class);
		proxy.createProjectIndex(TemporaryScovUploadInfoIndex.class);
		// The include synchronizer is declared before the method mapping synchronizer.
		proxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder trigger = new TriggerBuilder(AbapMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Input deltas are merged before this synchronizer is scheduled
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		// Registered only after the merge parameter is set, so the trigger carries it.
		proxy.createTrigger(trigger);
	}

	/** Stores the tools that are enabled for different features to avoid triggering unnecessary synchronization. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// The method mapping is enabled only by the presence of this coverage tool, regardless of
		// language.
		enableAbapMethodMapping = tools.contains(EAnalysisTool.SAP_SCOV);
		// Either of the two languages is enough.
		enableDotNetMethodMapping = languages.contains(ELanguage.CS) || languages.contains(ELanguage.VB);
		// Both the language and the profiler coverage tool must be present.
		enableJavaScriptSourceMapping = (languages.contains(ELanguage.JAVASCRIPT) &&
				tools.contains(EAnalysisTool.PROFILER_COVERAGE));
		// Registers this configuration itself, so the flags set just above belong to the instance
		// that later configures the project.
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		// Reports true on every call, without any conditions.
		return true;
	}
}
