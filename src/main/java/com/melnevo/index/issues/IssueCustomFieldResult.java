package com.melnevo.index.issues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Result of fetching the custom fields of an issue tracker: either the fields or an error message. */
public class IssueCustomFieldResult implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The custom fields (empty on error). */
	private final ArrayList<IssueCustomField> customFields;

	/** The error message (null on success). */
	private final String errorMessage;

	/** Constructor for a successful result. */
	public IssueCustomFieldResult(List<IssueCustomField> customFields) {
		// The list is copied into an ArrayList, which keeps the result serializable whatever list
		// type is passed. Later changes to the caller's list do not show here.
		this.customFields = new ArrayList<>(customFields);
		this.errorMessage = null;
	}

	/** Constructor for an error. */
	public IssueCustomFieldResult(String errorMessage) {
		// An error result holds an empty list, never null.
		this.customFields = new ArrayList<>();
		this.errorMessage = errorMessage;
	}
}
