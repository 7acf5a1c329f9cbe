// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** Stand-in for the TFS SDK's ItemIdentifier: a server path, optionally at a version. */
public class ItemIdentifier {

	/** The server path. */
	private final String item;

	/** The version, or null for any. */
	private final VersionSpec version;

	/** Creates an identifier without version. */
	public ItemIdentifier(String item) {
		this(item, null, 0);
	}

	/** Creates an identifier at a version; the stand-in keeps no deleted items, so the deletion id is not used. */
	public ItemIdentifier(String item, VersionSpec version, int deletionId) {
		this.item = item;
		this.version = version;
	}

	/** Returns the server path. */
	public String getItem() {
		return item;
	}

	/** Returns the version, or null for any. */
	public VersionSpec getVersion() {
		return version;
	}
}
