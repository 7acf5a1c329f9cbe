// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem.revision;

import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.fields.FieldCollection;

import java.util.Date;

/** Stand-in for the TFS SDK's Revision: the fields of a work item after one change. */
public class Revision {

	/** The fields after the change. */
	private final FieldCollection fields;

	/** Creates the revision. */
	public Revision(FieldCollection fields) {
		this.fields = fields;
	}

	/** Returns the field, or null if it does not exist. */
	public Field getField(String name) {
		return fields.getField(name);
	}

	/** Returns the time of the change (the field System.ChangedDate). */
	public Date getRevisionDate() {
		return (Date) fields.getField("System.ChangedDate").getValue();
	}
}
