package org.solmerio.engine.persistence.store.util;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Splits one storage system into named partitions (e.g. one per project plus the global one). Each store of a
 * partition is a store of the underlying system whose name is the partition name, {@link #SEPARATOR} and the store
 * name. Subclasses that decorate partitions override {@link #getPartition(String)} only; all other methods work
 * through it.
 */
public class PartitionedStorageSystem {

	/** Separates partition and store name in the names of the underlying stores. */
	private static final String SEPARATOR = "##";

	/** The underlying storage system (null for decorating subclasses). */
	private final IStorageSystem storageSystem;

	/** Constructor. */
	public PartitionedStorageSystem(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Returns the partition of the given name. */
	public IStorageSystem getPartition(String partitionName) throws StorageException {
		// An empty or null name would give store names that have no partition part before the
		// separator.
		if (partitionName == null || partitionName.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		// A new view on each call; it holds only the name, so two views of one name address the
		// same stores.
		return new Partition(partitionName);
	}

	/**
	 * Removes all stores of the partition that its index schema knows, and the store holding the schema.
	 */
	public void removePartition(String partitionName) throws StorageException {
		// Goes through the overridable getPartition, so a decorating subclass also takes part in
		// loading the schema and removing the stores.
		IStorageSystem partition = getPartition(partitionName);
		Set<String> storeNames = new HashSet<>();
		// Without a schema only the schema store is removed; stores no schema lists remain.
		if (IndexSchema.hasSchema(partition)) {
			storeNames.addAll(IndexSchema.load(partition).getEntryNames());
		}
		// The set keeps the schema store from being removed twice if the schema lists it too.
		storeNames.add(IndexSchema.SCHEMA_STORE_NAME);
		for (String storeName : storeNames) {
			partition.removeStore(storeName);
		}
	}

	/** One partition. */
	private class Partition implements IStorageSystem {

		/** The name of the partition. */
		private final String name;

		/** Constructor. */
		private Partition(String name) {
			this.name = name;
		}

		/** {@inheritDoc} */
		@Override
		public IStore openStore(String storeName) throws StorageException {
			// E.g. partition "p1" and store "index" open the underlying store "p1##index"; the
			// wrapper is given the short name.
			return new DelegatingPartitionStore(storageSystem.openStore(name + SEPARATOR + storeName), storeName);
		}

		/** {@inheritDoc} */
		@Override
		public void removeStore(String storeName) throws StorageException {
			storageSystem.removeStore(name + SEPARATOR + storeName);
		}

		/** The underlying storage system is shared by all partitions and closed by its owner. */
		@Override
		public void close() {
			// nothing to do
		}
	}
}
