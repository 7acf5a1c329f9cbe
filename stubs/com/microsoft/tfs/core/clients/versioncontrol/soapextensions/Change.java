// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's Change: one file added, edited or deleted by a changeset. */
public class Change {

	/** The file, with its content after the change. */
	private final Item item;

	/** Where the file was merged or branched from, or null. */
	private final MergeSource[] mergeSources;

	/** Whether the change deletes the file. */
	private final boolean delete;

	/** Creates a change. */
	public Change(Item item, MergeSource[] mergeSources, boolean delete) {
		this.item = item;
		this.mergeSources = mergeSources;
		this.delete = delete;
	}

	/** Returns the file. */
	public Item getItem() {
		return item;
	}

	/** Returns where the file was merged or branched from, or null. */
	public MergeSource[] getMergeSources() {
		return mergeSources;
	}

	/** Returns whether the change deletes the file. */
	public boolean isDelete() {
		return delete;
	}
}
