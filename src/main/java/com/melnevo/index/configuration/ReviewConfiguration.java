package com.melnevo.index.configuration;

import com.melnevo.index.reviews.crucible.CrucibleChangeRetriever;
import com.melnevo.index.reviews.crucible.ExternalReviewIndex;
import com.melnevo.index.reviews.crucible.FileInRevisionIndex;
import com.melnevo.index.reviews.crucible.ReviewIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

/**
 * Configuration of the storage of code reviews (as imported from review tools such as Crucible):
 * the reviews, the reviewed file revisions, the externally uploaded review data and the changes and
 * commit tree of the review change retriever. Part of every project, so that review connectors can
 * be added to it at any time.
 */
public class ReviewConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public ReviewConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Core configurations are part of every project, so the review indices exist before any
		// review connector is added.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ReviewIndex.class);
		proxy.createProjectIndex(FileInRevisionIndex.class);
		proxy.createProjectIndex(ExternalReviewIndex.class);
		// Both names come from CrucibleChangeRetriever constants, so the retriever and the indices
		// agree. The two generic index classes are told apart only by name.
		proxy.createProjectIndex(RepositoryChangeIndex.class, CrucibleChangeRetriever.REVIEW_CHANGES_INDEX_NAME);
		proxy.createProjectIndex(CommitTreeIndex.class, CrucibleChangeRetriever.COMMIT_TREE_INDEX_NAME);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registers the configuration only, with no analysis group, whatever languages and tools
		// are given.
		template.registerConfiguration(this);
	}
}
