// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem.fields;

/** Stand-in for the TFS SDK's Field: a named field of a work item with its value. */
public class Field {

	/** The value: a String, Integer or Date, or null. */
	private final Object value;

	/** Creates the field. */
	public Field(Object value) {
		this.value = value;
	}

	/** Returns the value: a String, Integer or Date, or null. */
	public Object getValue() {
		return value;
	}
}
