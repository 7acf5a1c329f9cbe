// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** Stand-in for the TFS SDK's ChangesetVersionSpec: the version after a given changeset. */
public class ChangesetVersionSpec extends VersionSpec {

	/** The changeset number. */
	private final int changeset;

	/** Creates the spec. */
	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	/** Returns the changeset number. */
	public int getChangeset() {
		return changeset;
	}
}
