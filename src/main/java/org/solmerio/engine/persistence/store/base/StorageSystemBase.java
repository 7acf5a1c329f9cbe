package org.solmerio.engine.persistence.store.base;

import java.io.File;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for storage systems.
 */
public abstract class StorageSystemBase implements IStorageSystem {

	/** Creates the directory if needed and fails if it is no writable directory. */
	protected static void ensureStorageDirectory(File dir) throws StorageException {
		// An existing directory skips mkdirs; a plain file at the path fails both checks and
		// throws.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new StorageException("Could not create storage directory " + dir);
		}
		if (!dir.canWrite()) {
			throw new StorageException("Storage directory " + dir + " is not writable");
		}
	}
}
