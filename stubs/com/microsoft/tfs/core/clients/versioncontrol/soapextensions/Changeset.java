// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.exceptions.TECoreException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for the TFS SDK's Changeset: one commit, read from the folder
 * {@code changesets/<n>} (layout: {@link TFSConnection}).
 */
public class Changeset {

	/** The changeset number. */
	private final int changesetID;

	/** The keys of meta.properties. */
	private final Properties meta;

	/** The changes, sorted by path. */
	private final List<Change> changes = new ArrayList<>();

	/** Reads changeset n from its folder. */
	public Changeset(File folder, int changesetID) {
		this.changesetID = changesetID;
		File metaFile = new File(folder, "meta.properties");
		meta = metaFile.isFile() ? TFSConnection.readProperties(metaFile) : new Properties();
		Path files = new File(folder, "files").toPath();
		if (Files.isDirectory(files)) {
			try (Stream<Path> paths = Files.walk(files)) {
				paths.filter(Files::isRegularFile).forEach(file -> addChange(
						"$/" + files.relativize(file).toString().replace(File.separatorChar, '/'), file.toUri().toString()));
			} catch (IOException e) {
				throw new TECoreException("Cannot read changeset " + changesetID, e);
			}
		}
		for (String deleted : list("deleted")) {
			addChange(deleted, null);
		}
		changes.sort(Comparator.comparing(change -> change.getItem().getServerItem().toLowerCase()));
	}

	/** Adds the change of a file; a null URL means the file is deleted. */
	private void addChange(String serverItem, String downloadURL) {
		MergeSource[] mergeSources = null;
		String merge = meta.getProperty("merge." + serverItem);
		if (merge != null) {
			int at = merge.lastIndexOf('@');
			mergeSources = new MergeSource[] { new MergeSource(merge.substring(0, at).trim(), Integer.parseInt(merge.substring(at + 1).trim())) };
		}
		changes.add(new Change(new Item(serverItem, ItemType.FILE, downloadURL), mergeSources, downloadURL == null));
	}

	/** Returns the comma-separated values of a meta key. */
	private List<String> list(String key) {
		List<String> values = new ArrayList<>();
		for (String value : meta.getProperty(key, "").split(",")) {
			if (!value.isBlank()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/** Returns the changeset number. */
	public int getChangesetID() {
		return changesetID;
	}

	/** Returns the time of the changeset. */
	public Calendar getDate() {
		String date = meta.getProperty("date");
		if (date == null) {
			throw new TECoreException("Changeset " + changesetID + " has no date");
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(TFSConnection.parseDate(date));
		return calendar;
	}

	/** Returns the user who committed the changeset. */
	public String getOwner() {
		return meta.getProperty("owner", "");
	}

	/** Returns the commit comment. */
	public String getComment() {
		return meta.getProperty("comment", "");
	}

	/** Returns the changes, sorted by path. */
	public Change[] getChanges() {
		return changes.toArray(new Change[0]);
	}

	/** Returns the work items associated with the changeset; unknown ids are left out. */
	public WorkItem[] getWorkItems(WorkItemClient workItemClient) {
		List<WorkItem> workItems = new ArrayList<>();
		for (String id : list("workitems")) {
			WorkItem workItem = workItemClient.getWorkItemByID(Integer.parseInt(id));
			if (workItem != null) {
				workItems.add(workItem);
			}
		}
		return workItems.toArray(new WorkItem[0]);
	}
}
