// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.versioncontrol.specs;

/** Stand-in for the TFS SDK's DownloadSpec: where to download an item's content from. */
public class DownloadSpec {

	/** The download URL (in the stand-in a file: URL). */
	private final String downloadURL;

	/** Creates the spec. */
	public DownloadSpec(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	/** Returns the download URL. */
	public String getDownloadURL() {
		return downloadURL;
	}
}
