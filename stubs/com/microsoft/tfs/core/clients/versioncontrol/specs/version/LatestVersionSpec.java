// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** Stand-in for the TFS SDK's LatestVersionSpec: the version after the latest changeset. */
public class LatestVersionSpec extends VersionSpec {

	/** The single instance. */
	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	/** Use {@link #INSTANCE}. */
	private LatestVersionSpec() {
	}
}
