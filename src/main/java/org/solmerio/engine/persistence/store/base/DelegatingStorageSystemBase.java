package org.solmerio.engine.persistence.store.base;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for storage systems that pass all calls on to another storage system.
 */
public abstract class DelegatingStorageSystemBase implements IStorageSystem {

	/** The storage system delegated to. */
	protected final IStorageSystem storageSystem;

	/** Constructor. */
	protected DelegatingStorageSystemBase(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Returns the delegate's store as it is; a subclass changes what callers get only by
		// overriding this.
		return storageSystem.openStore(name);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String name) throws StorageException {
		storageSystem.removeStore(name);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		// Closing the wrapper closes the delegate as well.
		storageSystem.close();
	}
}
