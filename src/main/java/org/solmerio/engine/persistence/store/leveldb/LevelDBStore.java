/*
 * Keeps a store as a slice of a shared LevelDB key space: every store key gets the store name and
 * a 0 byte in front of it. Get, put and remove translate keys through dbKey. Scans seek to the
 * prefixed begin key and strip the prefix again before each key reaches the callback. Batch
 * operations collect their changes into one WriteBatch and apply it with a single db.write.
 * LevelDB and I/O failures become StorageException.
 */
package org.solmerio.engine.persistence.store.leveldb;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** A store in a LevelDB database: its keys are kept behind the prefix of the store name. */
public class LevelDBStore extends PartitionStoreBase {

	/** The database. */
	private final DB db;

	/** The prefix of the keys of this store. */
	private final byte[] prefix;

	/** Constructor. */
	public LevelDBStore(String name, DB db) {
		super(name);
		this.db = db;
		// Computed once and used for every key, including both bounds of a scan. The 0 byte after
		// the name keeps store "a" (prefix a,0) apart from store "ab" (prefix a,b,0).
		this.prefix = LevelDBStorageSystem.storePrefix(name);
	}

	/** Returns the database key of the store key. */
	private byte[] dbKey(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not use null keys!");
		}
		// For example, store "s" and key {7} give the database key {'s', 0, 7}.
		return ByteArrayUtils.concat(prefix, key);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		try {
			// LevelDB returns null for a missing key, and that null is passed on unchanged.
			return db.get(dbKey(key));
		} catch (DBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		if (value == null) {
			throw new StorageException("Can not persist null values!");
		}
		try {
			db.put(dbKey(key), value);
		} catch (DBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		// try-with-resources closes the batch, and close may throw IOException, hence the catch.
		// LevelDB applies a write batch atomically.
		try (WriteBatch batch = db.createWriteBatch()) {
			for (int i = 0; i < keysValues.size(); i++) {
				batch.put(dbKey(keysValues.getFirst(i)), keysValues.getSecond(i));
			}
			db.write(batch);
		} catch (DBException | IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemove(byte[] key) throws StorageException {
		try {
			db.delete(dbKey(key));
		} catch (DBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		try (WriteBatch batch = db.createWriteBatch()) {
			for (byte[] key : keys) {
				batch.delete(dbKey(key));
			}
			db.write(batch);
		} catch (DBException | IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		// Prefixed once, so each iterated entry is compared against a full database key.
		byte[] dbEndKey = dbKey(endKey);
		try (DBIterator iterator = db.iterator()) {
			for (iterator.seek(dbKey(beginKey)); iterator.hasNext();) {
				Entry<byte[], byte[]> entry = iterator.next();
				// keys are sorted, so the first key beyond the end key (or of another store) ends the scan
				if (ByteArrayUtils.isLess(dbEndKey, entry.getKey(), true)) {
					return;
				}
				// Keys-only scans pass an empty array rather than null.
				byte[] value = new byte[0];
				if (includeValue) {
					value = entry.getValue();
				}
				// Strips the store prefix, so the callback sees store keys: {'s', 0, 7} comes back
				// as {7}.
				callback.callback(Arrays.copyOfRange(entry.getKey(), prefix.length, entry.getKey().length), value);
			}
		} catch (DBException | IOException e) {
			throw new StorageException(e);
		}
	}
}
