// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.config.persistence;

import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;

/** Stand-in for the TFS SDK's PersistenceStoreProvider: tells where the SDK keeps caches, settings and logs. */
public interface PersistenceStoreProvider {

	/** Returns the store for caches. */
	FilesystemPersistenceStore getCachePersistenceStore();

	/** Returns the store for settings. */
	FilesystemPersistenceStore getConfigurationPersistenceStore();

	/** Returns the store for logs. */
	FilesystemPersistenceStore getLogPersistenceStore();
}
