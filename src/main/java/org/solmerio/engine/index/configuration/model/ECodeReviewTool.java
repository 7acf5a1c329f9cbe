package org.solmerio.engine.index.configuration.model;

/**
 * This enum lists the supported code review tools.
 */
public enum ECodeReviewTool {

	/** Crucible. */
	CRUCIBLE("Crucible");

	/** The human-readable name of the tool. */
	private final String readableName;

	/** Constructor. */
	private ECodeReviewTool(String readableName) {
		// The readable name is for display and is separate from the constant name.
		this.readableName = readableName;
	}

	/** Gets the human-readable name of the tool. */
	public String getReadableName() {
		return readableName;
	}

}
