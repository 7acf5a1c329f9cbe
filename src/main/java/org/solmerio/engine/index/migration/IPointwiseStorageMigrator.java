package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A migrator that converts each entry of a store on its own.
 */
public interface IPointwiseStorageMigrator extends IStorageMigrator {

	/** Returns the migrated key and value, or null to drop the entry. */
	Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;
}
