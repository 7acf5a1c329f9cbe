// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** Stand-in for the TFS SDK's VersionSpec: names a version of the repository. */
public abstract class VersionSpec {
	// see the subclasses
}
