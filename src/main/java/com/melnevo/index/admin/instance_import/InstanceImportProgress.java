package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

/** The state of an instance import together with a message describing what is going on. */
public class InstanceImportProgress implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The import state. */
	private final EInstanceImportState state;

	/** Message describing the current step (may be empty). */
	private final String message;

	/** Constructor without message. */
	public InstanceImportProgress(EInstanceImportState state) {
		// The message defaults to "" rather than null.
		this(state, "");
	}

	/** Constructor. */
	public InstanceImportProgress(EInstanceImportState state, String message) {
		// Both values are stored as given, without checks.
		this.state = state;
		this.message = message;
	}

	/** Returns the import state. */
	public EInstanceImportState getState() {
		return state;
	}
}
