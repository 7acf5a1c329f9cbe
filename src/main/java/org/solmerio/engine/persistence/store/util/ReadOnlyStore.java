package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store wrapper that allows reading only; every modification throws a {@link StorageException}.
 */
public class ReadOnlyStore extends DelegatingStore {

	/** Constructor. */
	public ReadOnlyStore(IStore store) {
		super(store);
	}

	/** Throws the exception for a write attempt. */
	private StorageException readOnly() {
		// Returns the exception rather than throwing it, so each override reads as a throw
		// statement.
		return new StorageException("Store " + getName() + " is read-only!");
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// Every write path, including batch and prefix removal, is overridden; reads pass through
		// to the wrapped store.
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		throw readOnly();
	}
}
