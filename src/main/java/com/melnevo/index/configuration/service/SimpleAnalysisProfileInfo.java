package com.melnevo.index.configuration.service;

import java.util.Collection;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Used in the analysis profiles overview page.
 */
public class SimpleAnalysisProfileInfo extends AnalysisProfileInfoBase {

	/**
	 * The analysis profile name. Most components needs only the name, therefore
	 * this is represented separately.
	 */
	private final String analysisProfileName;

	/** Constructor. */
	public SimpleAnalysisProfileInfo(String analysisProfileName, Collection<ProjectInfo> referencedProjectsInfos) {
		// The base class copies the project collection. The name is kept as given.
		super(referencedProjectsInfos);
		this.analysisProfileName = analysisProfileName;
	}

	/** Getter. */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}
}
