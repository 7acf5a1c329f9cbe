// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the TFS SDK's DeletedState: which items a query returns; the stand-in never returns deleted items. */
public enum DeletedState {

	/** Items that exist at the queried version. */
	NON_DELETED
}
