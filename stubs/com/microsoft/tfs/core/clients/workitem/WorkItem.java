// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem;

import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldCollection;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.revision.Revision;
import com.microsoft.tfs.core.exceptions.TECoreException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the TFS SDK's WorkItem: a work item with its revisions, read from the folder
 * {@code workitems/<id>} (layout: {@link TFSConnection}).
 */
public class WorkItem {

	/** The system fields every work item has. */
	private static final String[] SYSTEM_FIELDS = { "System.Title", "System.State", "System.Reason",
			"System.AssignedTo", "System.CreatedBy", "System.CreatedDate", "System.ChangedBy", "System.ChangedDate",
			"System.Description", "System.History", "System.AreaPath", "System.IterationPath", "System.TeamProject",
			"System.WorkItemType", "System.Tags" };

	/** The folder of the work item. */
	private final File folder;

	/** The work item id. */
	private final int id;

	/** The revisions, oldest first. */
	private List<Revision> revisions;

	/** The fields of the latest revision. */
	private FieldCollection fields;

	/** Reads the work item from its folder. */
	WorkItem(File folder, int id) {
		this.folder = folder;
		this.id = id;
		syncToLatest();
	}

	/** Returns the work item id. */
	public int getID() {
		return id;
	}

	/** Returns the fields of the latest revision. */
	public synchronized FieldCollection getFields() {
		return fields;
	}

	/** Returns the project (the field System.TeamProject). */
	public Project getProject() {
		return new Project((String) getFields().getField("System.TeamProject").getValue());
	}

	/** Returns the revisions, oldest first. */
	public synchronized List<Revision> getRevisions() {
		return revisions;
	}

	/** Reads the revisions again from the folder. */
	public synchronized void syncToLatest() {
		TreeMap<Integer, File> revisionFiles = new TreeMap<>();
		String[] names = folder.list();
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("[0-9]+\\.properties")) {
				revisionFiles.put(Integer.valueOf(name.substring(0, name.indexOf('.'))), new File(folder, name));
			}
		}
		if (revisionFiles.isEmpty()) {
			throw new TECoreException("Work item " + id + " has no revisions");
		}
		List<Revision> result = new ArrayList<>();
		Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// A server always defines its system fields; those no revision sets have no value.
		for (String name : SYSTEM_FIELDS) {
			values.put(name, null);
		}
		for (Map.Entry<Integer, File> revisionFile : revisionFiles.entrySet()) {
			Properties changed = TFSConnection.readProperties(revisionFile.getValue());
			for (String name : changed.stringPropertyNames()) {
				String value = changed.getProperty(name).trim();
				values.put(name, value.isEmpty() ? null : name.endsWith("Date") ? TFSConnection.parseDate(value) : value);
			}
			values.put("System.Id", id);
			values.put("System.Rev", revisionFile.getKey());
			Map<String, Object> snapshot = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			snapshot.putAll(values);
			fields = new FieldCollection(snapshot);
			result.add(new Revision(fields));
		}
		revisions = result;
	}
}
