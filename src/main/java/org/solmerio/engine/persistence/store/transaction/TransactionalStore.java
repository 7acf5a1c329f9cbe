package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store that keeps all changes in memory until {@link #commit()} writes them to the underlying store or
 * {@link #rollback()} discards them. Reads see the pending changes.
 */
public class TransactionalStore extends PartitionStoreBase {

	/** The underlying store. */
	private final IStore store;

	/** Pending changes; a null value marks a removed key. */
	private final NavigableMap<byte[], byte[]> changes = new TreeMap<>(ByteArrayComparator.INSTANCE);

	/** Constructor. */
	public TransactionalStore(IStore store) {
		super(store.getName());
		this.store = store;
	}

	/** Writes all pending changes to the underlying store. */
	public synchronized void commit() throws StorageException {
		PairList<byte[], byte[]> puts = new PairList<>();
		List<byte[]> removes = new ArrayList<>();
		// Each key appears once in changes, so it lands either in removes or in puts, never both.
		// The order of the two writes below therefore does not change the result.
		for (Map.Entry<byte[], byte[]> change : changes.entrySet()) {
			if (change.getValue() == null) {
				removes.add(change.getKey());
			} else {
				puts.add(change.getKey(), change.getValue());
			}
		}
		store.remove(removes);
		store.put(puts);
		// Cleared only after both writes return. If one throws, the changes stay pending, even
		// those a successful remove already applied.
		changes.clear();
	}

	/** Discards all pending changes. */
	public synchronized void rollback() {
		changes.clear();
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized byte[] doGet(byte[] key) throws StorageException {
		// containsKey is needed because a removed key maps to null; a removed key then reads as
		// null, like a missing one.
		if (changes.containsKey(key)) {
			return changes.get(key);
		}
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized void doPut(byte[] key, byte[] value) throws StorageException {
		if (key == null || value == null) {
			throw new StorageException("Can not persist null keys or values!");
		}
		// Keys are copied because the TreeMap orders by content.
		changes.put(key.clone(), value.clone());
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			doPut(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized void doRemove(byte[] key) {
		// A key that is absent below still records a removal, which is sent on commit.
		changes.put(key.clone(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized void doBatchRemove(List<byte[]> keys) {
		for (byte[] key : keys) {
			doRemove(key);
		}
	}

	/** Merges the pending changes of the range into the entries of the underlying store. */
	@Override
	protected synchronized void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback,
			boolean includeValue) throws StorageException {
		// The whole range is gathered in memory before the callback sees any entry, and the
		// callback runs while this store's lock is held.
		NavigableMap<byte[], byte[]> merged = new TreeMap<>(ByteArrayComparator.INSTANCE);
		IKeyValueCallback collector = merged::put;
		if (includeValue) {
			store.scan(beginKey, endKey, collector);
		} else {
			store.scanKeys(beginKey, endKey, collector);
		}
		// TreeMap.subMap throws IllegalArgumentException for a begin key after the end key, so
		// such ranges skip the pending changes.
		if (ByteArrayComparator.INSTANCE.compare(beginKey, endKey) <= 0) {
			for (Map.Entry<byte[], byte[]> change : changes.subMap(beginKey, true, endKey, true).entrySet()) {
				if (change.getValue() == null) {
					merged.remove(change.getKey());
				} else if (includeValue) {
					merged.put(change.getKey(), change.getValue());
				} else {
					// Keys-only scans give empty arrays for pending keys too.
					merged.put(change.getKey(), new byte[0]);
				}
			}
		}
		merged.forEach(callback::callback);
	}
}
