/*
 * Sets up pre-commit analysis for a project. configureProject first creates three project indexes
 * (a change index and a commit tree index under the fixed names below, plus a staging index) and
 * then two triggers: an upload-change retriever on a periodic schedule and an upload persister.
 * The class reports itself as core configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadPersister;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

public class PreCommitAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Name of the change index holding the uploaded changes in pre-commit mode. */
	public static final String PRECOMMIT_UPLOAD_CHANGES_INDEX = "precommit-upload-changes";
	/** The {@link CommitTreeIndex} for the state of the commits and uploads */
	public static final String PRECOMMIT_COMMIT_TREE_INDEX = "precommit-commit-tree";

	/** Constructor. */
	public PreCommitAnalysisConfiguration() {
		autoExpose();
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
	}

	/** Creates the indexes for pre-commit analyses */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The first two indexes get names from the public constants, so other code can look them
		// up by name; the staging index is created without a name argument.
		proxy.createProjectIndex(RepositoryChangeIndex.class, PRECOMMIT_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, PRECOMMIT_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(PreCommitUploadStagingIndex.class);
	}

	/** Creates the triggers needed to support pre-commit analysis */
	private static void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The retriever trigger goes through the shared helper on the external retriever base
		// class, which does its periodic setup, instead of being created directly like the
		// persister below.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(PreCommitUploadChangeRetriever.class));
		// The persister trigger uses parallel concurrency.
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template,
			Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only registers this configuration with the template. The languages and tools arguments
		// are ignored, so registration happens whatever they contain.
		template.registerConfiguration(this);
	}

}
