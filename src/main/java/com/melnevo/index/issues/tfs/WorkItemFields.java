/*
 * Adapts the current state of a work item to IFields, so TFSWorkItemSynchronizer converts live
 * items and revisions with one method.
 */
package com.melnevo.index.issues.tfs;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.project.Project;

/** Provides access to the current fields of a work item. */
public class WorkItemFields implements IFields {

	private final WorkItem item;

	public WorkItemFields(WorkItem item) {
		this.item = item;
	}

	@Override
	public Object getValue(String fieldName) {
		return item.getFields().getField(fieldName).getValue();
	}

	@Override
	public boolean hasField(String fieldName) {
		// Callers use this check before getValue for optional and custom fields.
		return item.getFields().contains(fieldName);
	}

	@Override
	public Project getProject() { return item.getProject(); }

}
