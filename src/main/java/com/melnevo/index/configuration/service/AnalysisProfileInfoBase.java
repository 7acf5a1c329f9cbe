package com.melnevo.index.configuration.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Base class for analysis profile info used in the analysis profile list.
 */
public abstract class AnalysisProfileInfoBase {

	/**
	 * The list of projects which have a reference to the analysis profile
	 * represented in this object.
	 */
	private final List<ProjectInfo> referencedProjects;

	/** Constructor. */
	public AnalysisProfileInfoBase(Collection<ProjectInfo> referencedProjects) {
		// Copies the given collection, so later changes by the caller are not seen. The getter
		// returns this internal list itself.
		this.referencedProjects = new ArrayList<>(referencedProjects);

	}

	/** Getter. */
	public List<ProjectInfo> getReferencedProjects() {
		return referencedProjects;
	}
}
