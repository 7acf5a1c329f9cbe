package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A store that applies an {@link IBatchStorageMigrator} to its contents on flush
 * by copying into a temporary in memory store first and then to the actual
 * underlying store.
 */
class BatchMigratingStore extends InMemoryStore {

	/** The actual migrator to use. */
	private final IBatchStorageMigrator migrator;

	/** Target store to use. */
	private IStore targetStore;

	/** Constructor. */
	public BatchMigratingStore(IStore store, IBatchStorageMigrator migrator) {
		this.targetStore = store;
		this.migrator = migrator;
	}

	/** Activate awaiting batch migrations. */
	public void batchMigrate() throws StorageException {
		// With nothing buffered there is nothing to migrate, so the target store is left
		// untouched.
		if (isEmpty()) {
			return;
		}

		// The migrator reads this buffer and writes only into a fresh store, so input and output
		// never share a store, and only migrated entries reach the target.
		InMemoryStore tempStore = new InMemoryStore();
		migrator.migrate(this, tempStore);
		StorageUtils.copyStore(tempStore, targetStore);

		// Emptying the buffer makes a second call a no-op instead of migrating and copying the
		// same entries again.
		clear();
	}
}
