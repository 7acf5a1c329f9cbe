package com.melnevo.service.system.parse_log;

/** Tells for one project whether its parse log has entries. */
public class ParseLogOverviewEntry {

	/** The project (or alias). */
	private final String project;

	/** Whether the parse log has entries. */
	private final boolean hasEntries;

	/** Constructor. */
	public ParseLogOverviewEntry(String project, boolean hasEntries) {
		// Both fields are final, so an entry never changes once constructed.
		this.project = project;
		this.hasEntries = hasEntries;
	}
}
