package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/**
 * Maps a local path prefix (e.g. in an IDE workspace) to a project path: the
 * prefix "from" of the local path is replaced by "to" in the project.
 */
public class ProjectMapping implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path found in the project. */
	private final String uniformPath;

	/** The project. */
	private final String project;

	/** The local prefix to replace. */
	private final String from;

	/** The replacement in the project. */
	private final String to;

	/** Constructor. */
	public ProjectMapping(String uniformPath, String project, String from, String to) {
		// Stored as given without checks; with from "ws/app" and to "src", a local "ws/app/A.java"
		// corresponds to "src/A.java".
		this.uniformPath = uniformPath;
		this.project = project;
		this.from = from;
		this.to = to;
	}
}
