package org.solmerio.engine.index.configuration.model;

/**
 * This enum lists all connectors supported by Melnevo.
 */
public enum EConnectorType {

	/** Source Code Repositories. */
	SOURCE_CODE_REPOSITORY("Source Code Repository"),

	/** Issue Tracker. */
	ISSUE_TRACKER("Issue Tracker"),

	/** Code Review Tools. */
	CODE_REVIEW("Code Review Tool");

	private final String name;

	/**
	 * The display name is kept apart from name(), so renaming a label does not change the enum
	 * constant.
	 */
	private EConnectorType(String name) {
		this.name = name;

	}

	/** Returns the readable name of the connector type. */
	public String getName() {
		return name;
	}
}
