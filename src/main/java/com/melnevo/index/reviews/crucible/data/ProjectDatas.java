package com.melnevo.index.reviews.crucible.data;

import java.util.ArrayList;
import java.util.List;

/** List of Crucible projects, mapped from JSON. */
public class ProjectDatas {

	/** The projects. */
	private List<ProjectData> projectData;

	/** Returns the projects (never null). */
	public List<ProjectData> getProjectData() {
		if (projectData == null) {
			// Adding to the returned empty list has no effect on this object.
			return new ArrayList<>();
		}
		return projectData;
	}
}
