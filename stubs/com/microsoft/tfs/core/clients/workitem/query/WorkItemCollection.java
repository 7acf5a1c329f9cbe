// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem.query;

import com.microsoft.tfs.core.clients.workitem.WorkItem;

import java.util.List;

/** Stand-in for the TFS SDK's WorkItemCollection: the work items a query found, sorted by id. */
public class WorkItemCollection {

	/** The work items. */
	private final List<WorkItem> workItems;

	/** Creates the collection. */
	public WorkItemCollection(List<WorkItem> workItems) {
		this.workItems = workItems;
	}

	/** Returns the number of work items. */
	public int size() {
		return workItems.size();
	}

	/** Returns the work item at the index. */
	public WorkItem getWorkItem(int index) {
		return workItems.get(index);
	}
}
