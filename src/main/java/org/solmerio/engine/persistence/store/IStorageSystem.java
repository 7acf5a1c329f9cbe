package org.solmerio.engine.persistence.store;

/**
 * A storage system is a collection of named key/value stores.
 */
public interface IStorageSystem {

	/** Opens (and creates if needed) the store of the given name. */
	IStore openStore(String name) throws StorageException;

	/** Removes the store of the given name with all its contents. Unknown names are ignored. */
	void removeStore(String name) throws StorageException;

	/** Closes the storage system and frees all resources. */
	void close() throws StorageException;
}
