// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's Item: a file or folder at a version. */
public class Item {

	/** The server path. */
	private final String serverItem;

	/** File or folder. */
	private final ItemType itemType;

	/** Where to download a file's content (a file: URL); null for folders and deleted files. */
	private final String downloadURL;

	/** Creates an item. */
	public Item(String serverItem, ItemType itemType, String downloadURL) {
		this.serverItem = serverItem;
		this.itemType = itemType;
		this.downloadURL = downloadURL;
	}

	/** Returns the server path. */
	public String getServerItem() {
		return serverItem;
	}

	/** Returns file or folder. */
	public ItemType getItemType() {
		return itemType;
	}

	/** Returns where to download a file's content. */
	public String getDownloadURL() {
		return downloadURL;
	}
}
