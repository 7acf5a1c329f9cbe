// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's ItemSet: the items found for one query, sorted by path. */
public class ItemSet {

	/** The items. */
	private final Item[] items;

	/** Creates the set. */
	public ItemSet(Item[] items) {
		this.items = items;
	}

	/** Returns the items. */
	public Item[] getItems() {
		return items;
	}
}
