/*
 * Keeps one store's entries in a concurrent skip-list map ordered by ByteArrayComparator, so
 * byte-array keys are found by content rather than by array identity, and range scans come out in
 * key order. It implements the protected do* methods of PartitionStoreBase. Puts copy the key and
 * the value, and scans copy what they hand out, so callers and the map never share arrays.
 */
package org.solmerio.engine.persistence.store.mem;

import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store that keeps its data in a sorted map in memory. Safe for concurrent use.
 */
public class InMemoryStore extends PartitionStoreBase {

	/** The data. */
	private final ConcurrentSkipListMap<byte[], byte[]> data = new ConcurrentSkipListMap<>(
			ByteArrayComparator.INSTANCE);

	/** Creates an unnamed store. */
	public InMemoryStore() {
		this("in-memory");
	}

	/** Creates a named store. */
	public InMemoryStore(String name) {
		super(name);
	}

	/** Returns whether the store contains no entries. */
	public boolean isEmpty() {
		return data.isEmpty();
	}

	/** Removes all entries. */
	public void clear() {
		data.clear();
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not get null keys!");
		}
		return data.get(key);
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		if (key == null || value == null) {
			throw new StorageException("Can not persist null keys or values!");
		}
		// Cloning keeps later edits to the caller's arrays from changing a stored value or a key
		// already placed in the sorted map, which would break its ordering.
		data.put(key.clone(), value.clone());
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			// Each pair goes through doPut, so the null check applies to every pair. A null in the
			// middle throws after the earlier pairs are already stored.
			doPut(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemove(byte[] key) {
		// Removing a key that is not present leaves the map unchanged.
		data.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchRemove(List<byte[]> keys) {
		for (byte[] key : keys) {
			data.remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue) {
		// subMap throws IllegalArgumentException when the start lies above the end, so an inverted
		// range yields no callbacks instead.
		if (ByteArrayComparator.INSTANCE.compare(beginKey, endKey) > 0) {
			return;
		}
		// Both bounds are inclusive. The skip-list iterator is weakly consistent, so puts made
		// concurrently during the scan may or may not be seen.
		for (Entry<byte[], byte[]> entry : data.subMap(beginKey, true, endKey, true).entrySet()) {
			// Key-only scans pass an empty array, never null, as the value.
			byte[] value = new byte[0];
			if (includeValue) {
				value = entry.getValue().clone();
			}
			// The key is cloned too, so a callback that edits it cannot corrupt the map.
			callback.callback(entry.getKey().clone(), value);
		}
	}
}
