// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.Map;

/** Stand-in for the TFS SDK's FieldCollection: the fields of a work item, by name ignoring case. */
public class FieldCollection {

	/** The values by field name (a case-insensitive map). */
	private final Map<String, Object> values;

	/** Creates the collection on a case-insensitive map of values. */
	public FieldCollection(Map<String, Object> values) {
		this.values = values;
	}

	/** Returns whether the field exists. */
	public boolean contains(String name) {
		return values.containsKey(name);
	}

	/** Returns the field, or null if it does not exist. */
	public Field getField(String name) {
		if (!values.containsKey(name)) {
			return null;
		}
		return new Field(values.get(name));
	}
}
