// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem.project;

/** Stand-in for the TFS SDK's Project: the team project a work item belongs to. */
public class Project {

	/** The project name. */
	private final String name;

	/** Creates the project. */
	public Project(String name) {
		this.name = name;
	}

	/** Returns the project name. */
	public String getName() {
		return name;
	}
}
