package com.melnevo.index.reviews.crucible.data;

/** A Crucible project, mapped from JSON. */
public class ProjectData {

	/** The project key, e.g. "CR". */
	private String key;

	/** Returns the project key. */
	public String getKey() {
		// Null when the JSON object has no "key" field.
		return key;
	}
}
