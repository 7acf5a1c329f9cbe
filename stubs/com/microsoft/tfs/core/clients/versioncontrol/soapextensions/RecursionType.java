// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's RecursionType: how deep a query looks below a server path. */
public enum RecursionType {

	/** The path itself only. */
	NONE,

	/** The path and its direct children. */
	ONE_LEVEL,

	/** The path and everything below it. */
	FULL
}
