// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Stand-in for the TFS SDK's WorkItemClient: reads the work items of the local folder served
 * (layout: {@link com.microsoft.tfs.core.TFSConnection}) and runs WIQL queries on them.
 */
public class WorkItemClient {

	/** The connection. */
	private final TFSTeamProjectCollection connection;

	/** Creates the client of the connection. */
	public WorkItemClient(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** Returns the work item with the id, or null if there is none. */
	public WorkItem getWorkItemByID(int id) {
		File folder = new File(workItemsFolder(), String.valueOf(id));
		if (!folder.isDirectory()) {
			return null;
		}
		return new WorkItem(folder, id);
	}

	/**
	 * Returns the work items, sorted by id, whose latest fields match the WIQL query (see
	 * {@link Wiql} for what is understood). Macros and day precision are not supported, so the
	 * context must be empty and times are compared exactly.
	 */
	public WorkItemCollection query(String wiql, Map<String, Object> context, boolean dayPrecision) {
		Predicate<WorkItem> condition = Wiql.parse(wiql);
		TreeSet<Integer> ids = new TreeSet<>();
		String[] names = workItemsFolder().list();
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("[0-9]+")) {
				ids.add(Integer.valueOf(name));
			}
		}
		List<WorkItem> result = new ArrayList<>();
		for (int id : ids) {
			WorkItem workItem = getWorkItemByID(id);
			if (condition.test(workItem)) {
				result.add(workItem);
			}
		}
		return new WorkItemCollection(result);
	}

	/** Returns the folder holding the work items. */
	private File workItemsFolder() {
		return new File(connection.getLocalRoot(), "workitems");
	}
}
