package com.melnevo.index.upload.roslyn.data;

import java.util.List;

/** A single result (finding) of a Roslyn run, mapped from JSON. */
public class RoslynResult {

	/** The id of the violated rule. */
	private String ruleId;

	/** The finding message. */
	private String message;

	/** The code locations of the result (may be null). */
	private List<RoslynLocation> locations;

	/** Returns the id of the violated rule. */
	public String getRuleId() {
		return ruleId;
	}

	/** Returns the finding message. */
	public String getMessage() {
		return message;
	}

	/** Returns the code locations of the result (may be null). */
	public List<RoslynLocation> getLocations() {
		// Passed through as read, so callers must check for null.
		return locations;
	}
}
