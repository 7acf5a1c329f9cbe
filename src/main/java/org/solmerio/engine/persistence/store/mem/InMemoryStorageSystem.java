package org.solmerio.engine.persistence.store.mem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A storage system holding all stores in memory. Optionally, the contents are loaded from a file on construction and
 * written back to it on {@link #close()}.
 */
public class InMemoryStorageSystem extends StorageSystemBase {

	/** The stores by name. */
	private final Map<String, InMemoryStore> stores = new TreeMap<>();

	/** The file the contents are kept in between runs; null for a purely transient system. */
	private final File dumpFile;

	/**
	 * Constructor.
	 *
	 * @param dumpFile
	 *            the file to load the contents from (if it exists) and write them to on close; null for no persistence.
	 */
	public InMemoryStorageSystem(File dumpFile) throws StorageException {
		this.dumpFile = dumpFile;
		// A missing file starts the system empty; close creates the file.
		if (dumpFile == null || !dumpFile.isFile()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dumpFile)))) {
			// File layout: store count, then for each store its UTF name and exported contents.
			// This must match close.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Each store is created through openStore, so it is registered in the map.
				StorageUtils.importStore(openStore(in.readUTF()), in);
			}
		} catch (IOException e) {
			throw new StorageException("Could not read " + dumpFile, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String name) {
		// The same name always gives the same instance, so all users share one store's contents.
		return stores.computeIfAbsent(name, InMemoryStore::new);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeStore(String name) {
		// A store instance handed out earlier is no longer part of the system and is not written
		// on close.
		stores.remove(name);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void close() throws StorageException {
		// A transient system keeps nothing after close.
		if (dumpFile == null) {
			return;
		}
		// Opening the stream truncates the old file, so a failure while writing leaves it
		// incomplete.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dumpFile)))) {
			out.writeInt(stores.size());
			// The tree map writes stores in name order.
			for (InMemoryStore store : stores.values()) {
				out.writeUTF(store.getName());
				StorageUtils.exportStore(store, out);
			}
		} catch (IOException e) {
			throw new StorageException("Could not write " + dumpFile, e);
		}
	}
}
