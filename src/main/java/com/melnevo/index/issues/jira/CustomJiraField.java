package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

/** A custom field configured for the Jira synchronization. */
public class CustomJiraField {

	/** The display name of the field. */
	private final String name;

	/** The id of the field in Jira (e.g. customfield_10001). */
	private final String fieldId;

	/** Whether the field holds a user (its value is read from the user name). */
	private final boolean user;

	/** Constructor. */
	public CustomJiraField(String name, String fieldId, boolean user) {
		// Each field is immutable. Its display name and Jira id are fixed at construction.
		this.name = name;
		this.fieldId = fieldId;
		this.user = user;
	}

	/** Returns the display name. */
	public String getName() {
		return name;
	}

	/** Returns the id of the field in Jira. */
	public String getFieldId() {
		return fieldId;
	}

	/** Returns whether the field holds a user. */
	public boolean isUser() {
		return user;
	}

	/** Returns the ids of the fields, in the same order. */
	public static List<String> getFieldIds(List<CustomJiraField> fields) {
		List<String> ids = new ArrayList<>();
		for (CustomJiraField field : fields) {
			// The ids go into the search request's field list. An empty input gives an empty list.
			ids.add(field.fieldId);
		}
		return ids;
	}

	/** Returns the names of the fields, in the same order (as modifiable {@link ArrayList}). */
	public static List<String> getNames(List<CustomJiraField> fields) {
		// The return type is an ArrayList because the parser casts this result to ArrayList.
		// Returning another List type would make that cast fail.
		ArrayList<String> names = new ArrayList<>();
		for (CustomJiraField field : fields) {
			names.add(field.name);
		}
		return names;
	}
}
