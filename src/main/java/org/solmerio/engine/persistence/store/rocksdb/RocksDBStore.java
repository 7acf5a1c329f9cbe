/*
 * Maps store operations onto one RocksDB column family, reached through the handle given at
 * construction. Single reads and writes go straight to the database. Batch puts and removes are
 * gathered into a WriteBatch and written in one call. Prefix removal and scans seek an iterator to
 * a start key and walk keys in sorted order until one falls past an end key.
 */
package org.solmerio.engine.persistence.store.rocksdb;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * A store using a RocksDB backend.
 */
public class RocksDBStore extends PartitionStoreBase {

	private final RocksDB db;

	private final ColumnFamilyHandle handle;

	/**
	 * Set by initStatics so that the shared read and write options below are created only on the
	 * first construction; every instance then uses the same two option objects.
	 */
	private static boolean isInitialized = false;
	private static ReadOptions readOptions;
	private static WriteOptions writeOptions;

	/** Creates a persistent key-value store. */
	public RocksDBStore(String name, RocksDB db, ColumnFamilyHandle handle) {
		super(name);
		initStatics();
		this.db = db;
		this.handle = handle;
	}

	/**
	 * Synchronized so that constructors running at the same time create the options only once;
	 * each later call returns at the check.
	 */
	private static synchronized void initStatics() {
		if (isInitialized) {
			return;
		}
		readOptions = new ReadOptions();
		writeOptions = new WriteOptions();
		isInitialized = true;
	}

	@Override
	public byte[] doGet(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not get null keys!");
		}
		try {
			return db.get(handle, readOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		// All pairs are applied by the single db.write call, and try-with-resources frees the
		// native batch even when that write fails.
		try (WriteBatch writeBatch = new WriteBatch();) {
			for (int i = 0; i < keysValues.size(); i++) {
				writeBatch.put(handle, keysValues.getFirst(i), keysValues.getSecond(i));
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		// Like doBatchPut: the removals are collected in one batch and applied by a single write.
		try (WriteBatch writeBlock = new WriteBatch();) {
			for (int i = 0; i < keys.size(); i++) {
				writeBlock.remove(handle, keys.get(i));
			}
			db.write(writeOptions, writeBlock);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void doPut(byte[] key, byte[] value) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not persist null keys!");
		}

		if (value == null) {
			throw new StorageException("Can not persist null values!");
		}

		try {
			db.put(handle, writeOptions, key, value);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}

	}

	@Override
	public void doRemove(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not remove null keys!");
		}
		try {
			db.delete(handle, writeOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
		// Each matching key is deleted with its own write, not in a batch.
		try (RocksIterator iterator = db.newIterator(handle, readOptions)) {
			iterator.seek(prefix);
			var endKey = generateEndKey(prefix);
			for (; iterator.isValid(); iterator.next()) {
				var key = iterator.key();
				// Keys come in sorted order, so once a key is past the end key none of the later
				// keys can match and the loop stops.
				if (ByteArrayUtils.isLess(endKey, key, true)) {
					return;
				}
				try {
					db.delete(handle, writeOptions, key);
				} catch (RocksDBException e) {
					throw new StorageException(e);
				}
			}
		}
	}

	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue) {
		try (RocksIterator iterator = db.newIterator(handle, readOptions)) {
			for (iterator.seek(beginKey); iterator.isValid(); iterator.next()) {
				var key = iterator.key();
				if (ByteArrayUtils.isLess(endKey, key, true)) {
					return;
				}
				// Key-only scans hand the callback an empty array, never null.
				byte[] value = new byte[0];
				if (includeValue) {
					value = iterator.value();
				}
				callback.callback(key, value);
			}
		}
	}
}
