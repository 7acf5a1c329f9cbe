package com.melnevo.index.configuration.service;

import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * A composite class containing analysis profile referenced projects list. Used
 * in the analysis profile details page.
 */
public class DetailedAnalysisProfileInfo extends AnalysisProfileInfoBase {

	/** The analysis profile object represented in this info object. */
	private final AnalysisProfile analysisProfile;

	/** Constructor. */
	public DetailedAnalysisProfileInfo(AnalysisProfile analysisProfile,
			Collection<ProjectInfo> referencedProjectsInfos) {
		// The base class copies the project collection. The profile is kept as given.
		super(referencedProjectsInfos);
		this.analysisProfile = analysisProfile;
	}

	/** Getter. */
	public AnalysisProfile getAnalysisProfile() {
		return analysisProfile;
	}
}
