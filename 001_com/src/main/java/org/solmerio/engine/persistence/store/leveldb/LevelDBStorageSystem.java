package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;

/**
 * Storage system for a LevelDB database. This build ships no LevelDB library, so opening fails with a
 * {@link StorageException} that names the RocksDB storage system (database type ROCKSDB) as replacement.
 */
public class LevelDBStorageSystem extends StorageSystemBase {

	/**
	 * Opens the database in the directory with the given block cache size.
	 *
	 * @throws StorageException
	 *             always, as no LevelDB library is available.
	 */
	public LevelDBStorageSystem(File dir, int cacheSizeMB) throws StorageException {
		throw new StorageException("LevelDB storage (" + dir + ", " + cacheSizeMB
				+ " MB cache) is not available in this build; use the database type ROCKSDB instead.");
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		throw new StorageException("LevelDB storage is not available");
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String name) throws StorageException {
		throw new StorageException("LevelDB storage is not available");
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// nothing was opened
	}
}
