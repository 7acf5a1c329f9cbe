// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's BranchProperties: the root folder of a branch and the branch it came from. */
public class BranchProperties {

	/** The branch's root folder. */
	private final ItemIdentifier rootItem;

	/** The parent branch's root folder, or null for a root branch. */
	private final ItemIdentifier parentBranch;

	/** Creates the properties. */
	public BranchProperties(ItemIdentifier rootItem, ItemIdentifier parentBranch) {
		this.rootItem = rootItem;
		this.parentBranch = parentBranch;
	}

	/** Returns the branch's root folder. */
	public ItemIdentifier getRootItem() {
		return rootItem;
	}

	/** Returns the parent branch's root folder, or null for a root branch. */
	public ItemIdentifier getParentBranch() {
		return parentBranch;
	}
}
