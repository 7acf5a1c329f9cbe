// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** Stand-in for the TFS SDK's FilesystemPersistenceStore: a folder where the SDK keeps caches, settings or logs. */
public class FilesystemPersistenceStore {

	/** The folder. */
	private final File directory;

	/** Creates a store on the folder (created when first written). */
	public FilesystemPersistenceStore(File directory) {
		this.directory = directory;
	}

	/** Returns the store in the named subfolder. */
	public FilesystemPersistenceStore getChildStore(String childName) {
		return new FilesystemPersistenceStore(new File(directory, childName));
	}
}
