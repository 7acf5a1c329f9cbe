package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

/** The import state of one project of the source instance. */
public class ProjectImportState implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** States a project passes during an instance import. */
	public enum EProjectImportState {

		/** The project exists on the source instance but was not selected for import. */
		NOT_IMPORTED,

		/** The project was selected for import. */
		SCHEDULED_FOR_IMPORT,

		/** The project was imported. */
		IMPORTED_SUCCESSFULLY,

		/** Importing the project failed, see the message. */
		IMPORT_FAILED
	}

	/** The project name. */
	private final String project;

	/** The state of the project. */
	private final EProjectImportState state;

	/** Message, e.g. the reason of a failure (may be empty). */
	private final String message;

	/** Constructor for a project that is not (yet) imported. */
	public ProjectImportState(String project) {
		// A project defaults to NOT_IMPORTED with an empty message.
		this(project, EProjectImportState.NOT_IMPORTED);
	}

	/** Constructor without message. */
	public ProjectImportState(String project, EProjectImportState state) {
		// The message defaults to "" rather than null.
		this(project, state, "");
	}

	/** Constructor. */
	public ProjectImportState(String project, EProjectImportState state, String message) {
		// The values are stored as given, without checks. All constructors end here.
		this.project = project;
		this.state = state;
		this.message = message;
	}

	/** Returns the project name. */
	public String getProject() {
		return project;
	}

	/** Returns the state of the project. */
	public EProjectImportState getState() {
		return state;
	}
}
