package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A migrator that converts the whole content of a store at once.
 */
public interface IBatchStorageMigrator extends IStorageMigrator {

	/** Reads all entries of the input store and writes the migrated entries to the (empty) output store. */
	void migrate(IStore input, IStore output) throws StorageException;
}
