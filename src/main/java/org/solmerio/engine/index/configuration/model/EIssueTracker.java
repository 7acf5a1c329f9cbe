package org.solmerio.engine.index.configuration.model;

/**
 * This enum lists the supported issue tracker.
 */
public enum EIssueTracker {

	/** Redmine. */
	REDMINE("Redmine"),

	/** Jira. */
	JIRA("Jira"),

	/** TFS. */
	TFS("TFS Work Item Tracker"),

	/** Github. */
	GITHUB("Github"),

	/** RTC. */
	RTC("IBM RTC/Jazz");

	/** The human-readable name of the tool. */
	private final String readableName;

	/** Constructor. */
	private EIssueTracker(String readableName) {
		// The readable name is for display only; persisted or parsed values still use the constant
		// name.
		this.readableName = readableName;
	}

	/** Gets the human-readable name of the tool. */
	public String getReadableName() {
		return readableName;
	}

}
