package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.ConsumerWithException;
import org.solmerio.lib.commons.collections.CollectionUtils.FunctionWithException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * An {@link IStorageSystem} implementation that uses RocksDB as backend.
 */
public class RocksDBStorageSystem extends StorageSystemBase {

	/**
	 * What we call a store is called column family in RocksDB. Initially, we have
	 * to fix which column families we are going to use and at close time, we must
	 * make sure we close all column families before closing the DB. So we need a
	 * mapping of column family names to {@link ColumnFamilyHandle}.
	 */
	private final Map<String, ColumnFamilyHandle> columnFamilyMapping = new HashMap<>();

	/**
	 * TTL setting (in seconds) for the RocksDB write-ahead log.
	 */
	private static final int WAL_TTL_SECONDS = 600;

	private final RocksDB db;

	/**
	 * Held for reading while a store uses the database and for writing while it is closed, so threads that still use
	 * a store at shutdown get an exception instead of touching the closed database.
	 */
	private final ReadWriteLock closeLock = new ReentrantReadWriteLock();

	/** Whether the database has been closed. */
	private boolean closed = false;

	private final Options options = new Options();
	private final DBOptions dbOptions = new DBOptions();
	private final ColumnFamilyOptions columnFamilyOptions = new ColumnFamilyOptions();

	/**
	 * A new RocksDB storage system in the given directory and with a configurable
	 * block cache size
	 */
	public RocksDBStorageSystem(File dir, int cacheSizeMB) throws StorageException {
		ensureStorageDirectory(dir);
		dbOptions.setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
		dbOptions.setWalTtlSeconds(WAL_TTL_SECONDS);
		options.setCreateIfMissing(true);
		// The factor 1024L makes the byte count a long, so large caches do not overflow int: 4096
		// MB gives 4294967296 bytes. The Bloom filter uses 10 bits per key.
		BlockBasedTableConfig tableConfig = new BlockBasedTableConfig().setBlockCacheSize(cacheSizeMB * 1024L * 1024)
				.setFilter(new BloomFilter(10, true));
		options.setTableFormatConfig(tableConfig);
		columnFamilyOptions.setTableFormatConfig(tableConfig);
		options.setWalTtlSeconds(WAL_TTL_SECONDS);

		try {

			List<byte[]> columnFamilies = prepareColumnFamilies(dir);

			// Descriptors keep the order of columnFamilies, which lets the loop below pair the
			// name at index i with the handle at index i.
			List<ColumnFamilyDescriptor> list = CollectionUtils.map(columnFamilies,
					familyName -> new ColumnFamilyDescriptor(familyName, columnFamilyOptions));
			List<ColumnFamilyHandle> handles = new ArrayList<>();
			// RocksDB fills handles in descriptor order and expects every column family already in
			// the database to be listed.
			db = RocksDB.open(dbOptions, dir.getAbsolutePath(), list, handles);

			for (int i = 0; i < handles.size(); i++) {
				columnFamilyMapping.put(StringUtils.bytesToString(columnFamilies.get(i)), handles.get(i));
			}

		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Prepare the column families in the database. We make sure that the column
	 * families defined in the database are registered, thus allocate appropriate
	 * {@link ColumnFamilyHandle}s. If there are no column families, a default one
	 * is created, because RocksDB requires there to be at least one column family.
	 */
	private List<byte[]> prepareColumnFamilies(File dir) throws RocksDBException {
		List<byte[]> columnFamilies = RocksDB.listColumnFamilies(options, dir.getAbsolutePath());
		// If nothing is listed, only the default family is opened, and createMissingColumnFamilies
		// lets open create it.
		if (columnFamilies.isEmpty()) {
			// The defaultColumnFamily has to always be present in RocksDB.
			return Collections.singletonList(StringUtils.stringToBytes("default"));
		}
		return columnFamilies;
	}

	@Override
	public void close() {
		// Operations of stores still running finish first; later ones throw (see callUnlessClosed).
		closeLock.writeLock().lock();
		closed = true;
		// All handles must be closed before the database, as described for columnFamilyMapping.
		for (ColumnFamilyHandle handle : columnFamilyMapping.values()) {
			handle.close();
		}
		db.close();
		// The options are closed only after the database that was opened with them.
		dbOptions.close();
		columnFamilyOptions.close();
		options.close();
		closeLock.writeLock().unlock();
	}

	/**
	 * Runs an operation of a store on the database, unless it has been closed: then an exception is thrown instead.
	 */
	private <T> T callUnlessClosed(FunctionWithException<Void, T, StorageException> operation) throws StorageException {
		closeLock.readLock().lock();
		try {
			if (closed) {
				throw new StorageException("The RocksDB storage system has been closed");
			}
			return operation.apply(null);
		} finally {
			closeLock.readLock().unlock();
		}
	}

	/** Runs an operation without result as {@link #callUnlessClosed(FunctionWithException)} does. */
	private void runUnlessClosed(ConsumerWithException<Void, StorageException> operation) throws StorageException {
		callUnlessClosed(none -> {
			operation.accept(null);
			return null;
		});
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		// Lookup and creation share one lock, so two concurrent calls for a new name create only
		// one column family.
		ColumnFamilyHandle handle = callUnlessClosed(none -> {
			synchronized (columnFamilyMapping) {
				if (columnFamilyMapping.containsKey(name)) {
					return columnFamilyMapping.get(name);
				}
				return createNewColumnFamily(name);
			}
		});
		return new GuardedRocksDBStore(name, handle);
	}

	private ColumnFamilyHandle createNewColumnFamily(String storeName) throws StorageException {
		ColumnFamilyDescriptor descriptor = new ColumnFamilyDescriptor(StringUtils.stringToBytes(storeName),
				columnFamilyOptions);
		try {
			ColumnFamilyHandle handle = db.createColumnFamily(descriptor);
			// The map is changed here without its own lock, so this must only be called while
			// holding the columnFamilyMapping lock.
			columnFamilyMapping.put(storeName, handle);
			return handle;
		} catch (RocksDBException e) {
			throw new StorageException("Could not create new column family:" + storeName, e);
		}
	}

	@Override
	public void removeStore(String name) throws StorageException {
		runUnlessClosed(none -> {
			ColumnFamilyHandle handle;
			synchronized (columnFamilyMapping) {
				// An unknown name is ignored. The drop itself runs outside the lock.
				handle = columnFamilyMapping.remove(name);
				if (handle == null) {
					return;
				}
			}

			try {
				db.dropColumnFamily(handle);
			} catch (IllegalArgumentException | RocksDBException e) {
				throw new StorageException("Error dropping partition " + name, e);
			}
		});
	}

	/** A store of this storage system that uses the database only while it is open. */
	private class GuardedRocksDBStore extends RocksDBStore {

		/** Constructor. */
		private GuardedRocksDBStore(String name, ColumnFamilyHandle handle) {
			super(name, db, handle);
		}

		/** {@inheritDoc} */
		@Override
		public byte[] doGet(byte[] key) throws StorageException {
			return callUnlessClosed(none -> super.doGet(key));
		}

		/** {@inheritDoc} */
		@Override
		protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
			runUnlessClosed(none -> super.doBatchPut(keysValues));
		}

		/** {@inheritDoc} */
		@Override
		protected void doBatchRemove(List<byte[]> keys) throws StorageException {
			runUnlessClosed(none -> super.doBatchRemove(keys));
		}

		/** {@inheritDoc} */
		@Override
		public void doPut(byte[] key, byte[] value) throws StorageException {
			runUnlessClosed(none -> super.doPut(key, value));
		}

		/** {@inheritDoc} */
		@Override
		public void doRemove(byte[] key) throws StorageException {
			runUnlessClosed(none -> super.doRemove(key));
		}

		/** {@inheritDoc} */
		@Override
		protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
			runUnlessClosed(none -> super.doRemoveByPrefix(prefix));
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			runUnlessClosed(none -> super.scan(beginKey, endKey, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			runUnlessClosed(none -> super.scan(prefix, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			runUnlessClosed(none -> super.scanKeys(beginKey, endKey, callback));
		}

		/** {@inheritDoc} */
		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			runUnlessClosed(none -> super.scanKeys(prefix, callback));
		}
	}
}
