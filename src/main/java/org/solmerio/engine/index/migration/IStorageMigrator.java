package org.solmerio.engine.index.migration;

/**
 * A migrator that converts the contents of a store from the previous storage system version to the version it is
 * registered for. Use {@link IPointwiseStorageMigrator} or {@link IBatchStorageMigrator}.
 */
public interface IStorageMigrator {

	/** Returns the storage system version this migrator migrates to. */
	EStorageSystemVersion getVersion();
}
