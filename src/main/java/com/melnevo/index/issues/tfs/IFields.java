package com.melnevo.index.issues.tfs;

import com.microsoft.tfs.core.clients.workitem.project.Project;

/** This interface provides access to the fields of different tfs entities */
public interface IFields {

	/** Returns the value of the field with the given name. */
	public Object getValue(String fieldName);
	
	/** Returns whether a field with the given name is present in this instance. */
	public boolean hasField(String fieldName);

	/** Returns the project associated with these entity fields. */
	public Project getProject();
	
}
