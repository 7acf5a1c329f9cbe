package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;

/**
 * Storage system for a LevelDB database in a directory (the pure Java LevelDB). LevelDB has a single key space, so
 * each store keeps its keys behind the prefix of its name (see {@link LevelDBStore}).
 */
public class LevelDBStorageSystem extends StorageSystemBase {

	/** The database. */
	private final DB db;

	/** Opens (or creates) the database in the directory with the given block cache size. */
	public LevelDBStorageSystem(File dir, int cacheSizeMB) throws StorageException {
		// The directory is prepared before LevelDB opens it.
		ensureStorageDirectory(dir);
		// The 1024L makes the product a long, so 4096 MB gives 4,294,967,296 bytes without int
		// overflow.
		Options options = new Options().createIfMissing(true).cacheSize(cacheSizeMB * 1024L * 1024);
		try {
			db = Iq80DBFactory.factory.open(dir, options);
		} catch (IOException e) {
			throw new StorageException("Could not open LevelDB database in " + dir, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) {
		return new LevelDBStore(name, db);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String name) throws StorageException {
		// Deletes every key behind the store's prefix; the shared database stays.
		openStore(name).removeByPrefix(new byte[0]);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		try {
			db.close();
		} catch (IOException e) {
			throw new StorageException("Could not close LevelDB database", e);
		}
	}

	/** Returns the prefix of the keys of the store: its UTF-8 name and a 0 byte. */
	/* package */ static byte[] storePrefix(String name) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		// The last byte stays 0 from array creation. For example, "ab" gives 61 62 00, so store
		// "ab" never matches keys of store "abc".
		byte[] prefix = new byte[nameBytes.length + 1];
		System.arraycopy(nameBytes, 0, prefix, 0, nameBytes.length);
		return prefix;
	}
}
