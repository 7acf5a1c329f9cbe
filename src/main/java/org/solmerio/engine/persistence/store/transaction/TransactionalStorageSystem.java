package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;

/**
 * A storage system whose stores keep all changes until {@link #commit()} or {@link #rollback()}. Each store name is
 * opened once; later requests get the same {@link TransactionalStore}.
 */
public class TransactionalStorageSystem extends DelegatingStorageSystemBase {

	/** The stores opened so far by name. */
	private final Map<String, TransactionalStore> stores = new HashMap<>();

	/** Constructor. */
	public TransactionalStorageSystem(IStorageSystem storageSystem) {
		super(storageSystem);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		// Callers asking for the same name share one TransactionalStore and thus its pending
		// changes.
		TransactionalStore store = stores.get(name);
		if (store == null) {
			store = new TransactionalStore(super.openStore(name));
			stores.put(name, store);
		}
		return store;
	}

	/** Removes the store at once (not part of the transaction) and forgets its pending changes. */
	@Override
	public synchronized void removeStore(String name) throws StorageException {
		// The store is forgotten before the removal, so its pending changes are gone even when
		// super.removeStore throws.
		stores.remove(name);
		super.removeStore(name);
	}

	/** Writes the pending changes of all stores. */
	public synchronized void commit() throws StorageException {
		for (TransactionalStore store : stores.values()) {
			// Stops at the first store whose commit throws; the stores visited before are already
			// written.
			store.commit();
		}
	}

	/** Discards the pending changes of all stores. */
	public synchronized void rollback() {
		for (TransactionalStore store : stores.values()) {
			// Pending changes are lost, but the stores stay open.
			store.rollback();
		}
	}
}
