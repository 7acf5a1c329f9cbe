package org.solmerio.engine.index.run;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store wrapper that records the written and removed keys, so the change can be obtained as a {@link KeyDelta}. An
 * optional filter (a key prefix) limits the recorded keys to those starting with it.
 */
public class RecordingStore extends DelegatingStore {

	/** The keys written (and not removed afterwards). */
	private final Set<StorageKey> addedOrChangedKeys = new HashSet<>();

	/** The keys removed (and not written afterwards). */
	private final Set<StorageKey> deletedKeys = new HashSet<>();

	/** The filter prefix; null records all keys. */
	private final byte[] filterPrefix;

	/** Constructor. The filter is a key prefix (may be null to record all keys). */
	public RecordingStore(IStore store, String filter) {
		super(store);
		if (filter == null) {
			filterPrefix = null;
		} else {
			// The filter is matched byte by byte against the UTF-8 encoding of its text.
			filterPrefix = filter.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Returns whether the key passes the filter. */
	private boolean isRecorded(byte[] key) {
		if (filterPrefix == null) {
			return true;
		}
		// A key shorter than the prefix can never start with it.
		if (key.length < filterPrefix.length) {
			return false;
		}
		for (int i = 0; i < filterPrefix.length; i++) {
			if (key[i] != filterPrefix[i]) {
				return false;
			}
		}
		return true;
	}

	/** Records a written key. */
	private synchronized void recordPut(byte[] key) {
		if (isRecorded(key)) {
			StorageKey storageKey = new StorageKey(key);
			// A key sits in at most one of the two sets, and the last operation wins: a put
			// followed by a remove leaves it only in deletedKeys.
			deletedKeys.remove(storageKey);
			addedOrChangedKeys.add(storageKey);
		}
	}

	/** Records a removed key. */
	private synchronized void recordRemove(byte[] key) {
		if (isRecorded(key)) {
			StorageKey storageKey = new StorageKey(key);
			addedOrChangedKeys.remove(storageKey);
			deletedKeys.add(storageKey);
		}
	}

	/** Returns the delta of all changes recorded so far. */
	public synchronized KeyDelta obtainDelta() {
		return new KeyDelta(addedOrChangedKeys, deletedKeys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// The key is recorded only after the delegate returns, so a write that throws is never
		// recorded.
		super.put(key, value);
		recordPut(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		super.put(keysValues);
		for (byte[] key : keysValues.extractFirstList()) {
			recordPut(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		super.remove(key);
		recordRemove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		super.remove(keys);
		for (byte[] key : keys) {
			recordRemove(key);
		}
	}

	/** {@inheritDoc} The removed keys are looked up first, so they can be recorded. */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		super.removeByPrefix(prefix);
		for (byte[] key : keys) {
			// Only keys passing the filter are recorded, even though every key under the prefix
			// was removed.
			recordRemove(key);
		}
	}
}
