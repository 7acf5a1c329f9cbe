// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's MergeSource: the file and changeset a change was merged or branched from. */
public class MergeSource {

	/** The source's server path. */
	private final String serverItem;

	/** The source's changeset. */
	private final int versionFrom;

	/** Creates the merge source. */
	public MergeSource(String serverItem, int versionFrom) {
		this.serverItem = serverItem;
		this.versionFrom = versionFrom;
	}

	/** Returns the source's server path. */
	public String getServerItem() {
		return serverItem;
	}

	/** Returns the source's changeset. */
	public int getVersionFrom() {
		return versionFrom;
	}
}
