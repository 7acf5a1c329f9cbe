package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores. Implements the {@link IStore} interface on top of a few primitive operations, which work
 * on keys as they are. Ranges are inclusive on both ends.
 */
public abstract class PartitionStoreBase implements IStore {

	/** Number of 0xFF bytes appended to a prefix to get the end key of its range. */
	private static final int END_KEY_PADDING = 64;

	/** The name of the store. */
	private final String name;

	/** Constructor. */
	protected PartitionStoreBase(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the value of the key or null. */
	protected abstract byte[] doGet(byte[] key) throws StorageException;

	/** Returns the values of the keys; by default one {@link #doGet(byte[])} per key. */
	protected List<byte[]> doBatchGet(List<byte[]> keys) throws StorageException {
		// One result per key, in the same order, with null where doGet finds nothing.
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(doGet(key));
		}
		return result;
	}

	/** Stores one value. */
	protected abstract void doPut(byte[] key, byte[] value) throws StorageException;

	/** Stores several values. */
	protected abstract void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes one key. */
	protected abstract void doRemove(byte[] key) throws StorageException;

	/** Removes several keys. */
	protected abstract void doBatchRemove(List<byte[]> keys) throws StorageException;

	/** Removes all keys with the given prefix; by default collects them by a key scan. */
	protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// All keys are collected before any removal, so the scan never runs over keys being
		// removed.
		scanKeys(prefix, (key, value) -> keys.add(key));
		doBatchRemove(keys);
	}

	/** Scans the keys from beginKey to endKey (inclusive) in key order. */
	protected abstract void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException;

	/**
	 * Returns the last key of the range of keys starting with the prefix: the prefix followed by
	 * {@value #END_KEY_PADDING} 0xFF bytes.
	 */
	protected static byte[] generateEndKey(byte[] prefix) {
		// Example: prefix {0x01, 0x02} gives 66 bytes: 01 02, then 64 times 0xFF. Every key
		// between the prefix and this end key starts with the prefix.
		byte[] endKey = Arrays.copyOf(prefix, prefix.length + END_KEY_PADDING);
		Arrays.fill(endKey, prefix.length, endKey.length, (byte) 0xFF);
		return endKey;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return doGet(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return doBatchGet(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		doPut(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// An empty batch never reaches doBatchPut.
		if (keysValues.size() > 0) {
			doBatchPut(keysValues);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		doRemove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		// An empty list never reaches doBatchRemove.
		if (!keys.isEmpty()) {
			doBatchRemove(keys);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		doRemoveByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		// Range scans pass keys on as doScan delivers them; only prefix scans are filtered.
		doScan(beginKey, endKey(endKey), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		doScan(prefix, generateEndKey(prefix), prefixFilter(prefix, callback), true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			// Runs one scan per prefix in list order; a key matching two prefixes is reported
			// twice.
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(beginKey, endKey(endKey), callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		doScan(prefix, generateEndKey(prefix), prefixFilter(prefix, callback), false);
	}

	/** Replaces a null end key (no upper bound) by the largest key of the empty prefix. */
	private static byte[] endKey(byte[] endKey) {
		if (endKey == null) {
			// No upper bound: the end key is 64 bytes of 0xFF, the end key of the empty prefix.
			return generateEndKey(new byte[0]);
		}
		return endKey;
	}

	/** Wraps the callback to pass on only keys starting with the prefix. */
	private static IKeyValueCallback prefixFilter(byte[] prefix, IKeyValueCallback callback) {
		return (key, value) -> {
			// The length check comes first, because the ranged Arrays.equals throws for a key
			// shorter than the prefix.
			if (key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length)) {
				callback.callback(key, value);
			}
		};
	}
}
