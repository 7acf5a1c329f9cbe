package org.solmerio.engine.index.base;

import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class for indices storing serialized {@link TimestampedObjectBase}s
 * under keys chosen by the subclass. Keeps track of the oldest and newest
 * timestamp stored.
 */
public abstract class SimpleTimestampedIndexBase<T extends TimestampedObjectBase> extends IndexBase {

	/**
	 * Key of the newest timestamp. Starts with 0xFF, so it lies outside of key
	 * ranges beginning with non-negative timestamps or small prefixes.
	 */
	protected static final byte[] NEWEST_TIMESTAMP_KEY = { (byte) 0xFF, 'n', 'e', 'w', 'e', 's', 't' };

	/** Key of the oldest timestamp (see {@link #NEWEST_TIMESTAMP_KEY}). */
	protected static final byte[] OLDEST_TIMESTAMP_KEY = { (byte) 0xFF, 'o', 'l', 'd', 'e', 's', 't' };

	/** Constructor. */
	protected SimpleTimestampedIndexBase(IStore store) {
		super(store);
	}

	/** Stores the entry under the given key and updates the oldest/newest timestamp. */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		store.put(key, StorageUtils.serialize(entry));
		TimestampBookkeeping.update(store, entry.getTimestamp());
	}

	/** Deserializes an entry (null for null). */
	protected T deserializeEntry(byte[] value) throws StorageException {
		return StorageUtils.deserialize(value);
	}

	/** Returns the oldest timestamp stored (0 for an empty index). */
	public long getOldestTimestamp() throws StorageException {
		return TimestampBookkeeping.read(store, OLDEST_TIMESTAMP_KEY);
	}

	/** Returns the newest timestamp stored (0 for an empty index). */
	public long getNewestTimestamp() throws StorageException {
		return TimestampBookkeeping.read(store, NEWEST_TIMESTAMP_KEY);
	}

	/** Reading and updating of the oldest/newest timestamp keys; shared with {@link SimpleCommitAssociationIndexBase}. */
	/* package */ static class TimestampBookkeeping {

		/** Reads the timestamp stored under the key (0 if missing). */
		/* package */ static long read(IStore store, byte[] key) throws StorageException {
			byte[] value = store.get(key);
			if (value == null) {
				// A missing marker reads as 0, as for an empty index.
				return 0;
			}
			// The value is the 8-byte form written by update or by recalculation.
			return ByteArrayUtils.byteArrayToLong(value);
		}

		/** Widens the stored oldest/newest timestamps to include the given one. */
		/* package */ static void update(IStore store, long timestamp) throws StorageException {
			// Each marker is rewritten only when absent or exceeded. With markers 100 and 200,
			// timestamp 250 rewrites only the newest key, and timestamp 50 rewrites only the
			// oldest. The first entry of an empty index sets both.
			byte[] newest = store.get(NEWEST_TIMESTAMP_KEY);
			if (newest == null || ByteArrayUtils.byteArrayToLong(newest) < timestamp) {
				store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
			}
			byte[] oldest = store.get(OLDEST_TIMESTAMP_KEY);
			if (oldest == null || ByteArrayUtils.byteArrayToLong(oldest) > timestamp) {
				store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
			}
		}
	}
}
