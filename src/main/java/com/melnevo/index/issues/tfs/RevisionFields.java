/*
 * Adapts one historical revision of a work item to IFields, so the synchronizer can build an issue
 * for each revision newer than the scan timestamp with the same conversion it uses for current
 * work items.
 */
package com.melnevo.index.issues.tfs;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.revision.Revision;

/** Provides access to the fields of a single revision of a work item. */
public class RevisionFields implements IFields {

	private final Revision revision;
	private final WorkItem item;

	public RevisionFields(Revision revision, WorkItem item) {
		this.revision = revision;
		this.item = item;
	}

	@Override
	public Object getValue(String fieldName) {
		return revision.getField(fieldName).getValue();
	}

	@Override
	public boolean hasField(String fieldName) {
		// A null result from getField is read as absent; convertFieldsToIssue relies on this
		// before falling back to ReproSteps and when checking custom fields.
		return revision.getField(fieldName) != null;
	}

	@Override
	public Project getProject() {
		// The project comes from the owning work item, so every revision of one item yields the
		// same link base.
		return item.getProject();
	}

}
