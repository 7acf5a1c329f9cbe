// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** Stand-in for the TFS SDK's VersionedVendorFilesystemPersistenceStore: a store whose child stores are of the same kind. */
public class VersionedVendorFilesystemPersistenceStore extends FilesystemPersistenceStore {

	/** The folder. */
	private final File directory;

	/** Creates a store on the folder. */
	public VersionedVendorFilesystemPersistenceStore(File directory) {
		super(directory);
		this.directory = directory;
	}

	/** Returns the store in the named subfolder. */
	@Override
	public FilesystemPersistenceStore getChildStore(String childName) {
		return new VersionedVendorFilesystemPersistenceStore(new File(directory, childName));
	}
}
