package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The schema of a storage system (partition): which stores exist, which index class each holds and the storage
 * options of each. The schema is kept in the store {@link #SCHEMA_STORE_NAME} of the storage system.
 */
public class IndexSchema implements Serializable {

	/**
	 * The schema is Java-serialized into the store. Changing this id or the fields affects reading
	 * schemas already saved.
	 */
	private static final long serialVersionUID = 1L;

	/** Name of the store holding the schema (also the store of the meta index). */
	public static final String SCHEMA_STORE_NAME = "_meta";

	/** Key of the schema in its store. */
	private static final byte[] SCHEMA_KEY = "#-#schema".getBytes(StandardCharsets.UTF_8);

	/** The entries by store name. */
	private final TreeMap<String, SchemaEntry> entries = new TreeMap<>();

	/** Decorator applied to stores opened for indexes; not persisted. */
	private transient IStoreDecorator decorator;

	/** Adds (or replaces) the entry of a store. */
	public void addEntry(String storeName, SchemaEntry entry) {
		// The TreeMap keeps entries sorted by store name.
		entries.put(storeName, entry);
	}

	/** Returns the entry of the store or null. */
	public SchemaEntry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of all stores. */
	public Set<String> getEntryNames() {
		// A live view backed by the map. Entries added later show up in it.
		return entries.keySet();
	}

	/** Sets the decorator for stores opened for indexes from now on (null for none). */
	public void setDecorator(IStoreDecorator decorator) {
		this.decorator = decorator;
	}

	/**
	 * Wraps a raw store according to the entry: compression, then history access (if given and the store is
	 * historized), then the decorator (unless ignored).
	 */
	public IStore applyStoreOptions(SchemaEntry entry, IStore store, boolean ignoreDecorator,
			HistoryAccessOption historyAccess) throws StorageException {
		// Compression wraps the raw store first. History access and the decorator then see
		// uncompressed values.
		if (entry.usesOption(EStorageOption.COMPRESSED)) {
			store = new CompressingStore(store);
		}
		// Without a history access, a historized store keeps its raw layout. Rollback relies on
		// this.
		if (historyAccess != null && entry.isHistorized()) {
			store = historyAccess.createStore(store, entry);
		}
		if (!ignoreDecorator && decorator != null) {
			store = decorator.decorate(store);
		}
		return store;
	}

	/** Stores the schema in the storage system. */
	public void save(IStorageSystem storageSystem) throws StorageException {
		// The whole schema is written under one key. A save replaces the previous schema.
		storageSystem.openStore(SCHEMA_STORE_NAME).put(SCHEMA_KEY, StorageUtils.serialize(this));
	}

	/** Returns whether the storage system has a schema. */
	public static boolean hasSchema(IStorageSystem storageSystem) throws StorageException {
		return storageSystem.openStore(SCHEMA_STORE_NAME).get(SCHEMA_KEY) != null;
	}

	/** Loads the schema of the storage system. */
	public static IndexSchema load(IStorageSystem storageSystem) throws StorageException {
		IndexSchema schema = StorageUtils.deserialize(storageSystem.openStore(SCHEMA_STORE_NAME).get(SCHEMA_KEY));
		// A null result is reported as a missing schema rather than an empty one.
		if (schema == null) {
			throw new SchemaNotFoundException("Storage system has no index schema");
		}
		return schema;
	}
}
