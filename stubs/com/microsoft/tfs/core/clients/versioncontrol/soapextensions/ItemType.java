// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's ItemType: file or folder. */
public enum ItemType {

	/** A file. */
	FILE,

	/** A folder. */
	FOLDER
}
