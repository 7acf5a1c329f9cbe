// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's BranchObject: a branch. */
public class BranchObject {

	/** The branch's properties. */
	private final BranchProperties properties;

	/** Creates the branch. */
	public BranchObject(BranchProperties properties) {
		this.properties = properties;
	}

	/** Returns the branch's properties. */
	public BranchProperties getProperties() {
		return properties;
	}
}
