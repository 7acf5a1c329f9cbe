package com.melnevo.index.issues;

import java.io.Serializable;

/** A custom field offered by an issue tracker, as shown when configuring a connector. */
public class IssueCustomField implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the field in the issue tracker. */
	private final String id;

	/** The display name of the field. */
	private final String name;

	/** Whether the field holds a user. */
	private final boolean userField;

	/** Constructor. */
	public IssueCustomField(String id, String name, boolean userField) {
		// All three values are kept as given, null included, and all of them go into the
		// serialized form.
		this.id = id;
		this.name = name;
		this.userField = userField;
	}
}
