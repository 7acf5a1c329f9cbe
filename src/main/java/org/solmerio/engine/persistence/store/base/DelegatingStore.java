/*
 * Forwards every IStore call unchanged to the wrapped store, so a subclass overrides only the
 * operations it alters and gets plain pass-through for the rest. No state beyond the wrapped
 * reference is kept.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store that passes all calls on to another store. Subclasses override what they change.
 */
public class DelegatingStore implements IStore {

	/** The store delegated to. */
	protected final IStore store;

	/** Constructor. */
	public DelegatingStore(IStore store) {
		// Kept as given without a null check, so a null store fails only on the first forwarded
		// call.
		this.store = store;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return store.getName();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return store.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Empty batches are forwarded too; a wrapped PartitionStoreBase then skips them.
		store.put(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		store.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		store.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		store.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		// A null endKey goes through unchanged, leaving the no-upper-bound handling to the wrapped
		// store.
		store.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		// Prefix filtering is left to the wrapped store; no check is added here.
		store.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		// The wrapped store's own multi-prefix scan runs, so keys matching overlapping prefixes
		// are reported as that store does.
		store.scan(prefixes, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(prefix, callback);
	}
}
