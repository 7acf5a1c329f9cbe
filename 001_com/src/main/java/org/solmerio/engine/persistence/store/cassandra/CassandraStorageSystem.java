package org.solmerio.engine.persistence.store.cassandra;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;

/**
 * Storage system for a Cassandra database on localhost. This build ships no Cassandra client library, so connecting
 * fails with a {@link StorageException} that names the RocksDB storage system (database type ROCKSDB) as replacement.
 */
public class CassandraStorageSystem extends StorageSystemBase {

	/**
	 * Connects to Cassandra on localhost at the port.
	 *
	 * @throws StorageException
	 *             always, as no Cassandra client library is available.
	 */
	public CassandraStorageSystem(int port) throws StorageException {
		throw new StorageException("Cassandra storage (localhost:" + port
				+ ") is not available in this build; use the database type ROCKSDB instead.");
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		throw new StorageException("Cassandra storage is not available");
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String name) throws StorageException {
		throw new StorageException("Cassandra storage is not available");
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// nothing was opened
	}
}
