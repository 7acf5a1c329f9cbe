// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/** Stand-in for the TFS SDK's ItemSpec: a server path with how deep to look below it. */
public class ItemSpec {

	/** The server path. */
	private final String item;

	/** How deep to look below the path. */
	private final RecursionType recursionType;

	/** Creates the spec. */
	public ItemSpec(String item, RecursionType recursionType) {
		this.item = item;
		this.recursionType = recursionType;
	}

	/** Returns the server path. */
	public String getItem() {
		return item;
	}

	/** Returns how deep to look below the path. */
	public RecursionType getRecursionType() {
		return recursionType;
	}
}
