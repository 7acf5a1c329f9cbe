package org.solmerio.engine.persistence.rollback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Rolls the stores of a storage system back to a point in time per branch: branched stores lose the newer commits,
 * historized stores the newer versions (using the earliest of the timestamps), and indexes implementing
 * {@link IRollbackableIndex} roll back themselves. A rollback of all stores keeps those with
 * {@link EStorageOption#NO_ROLLBACK}.
 */
public class StoreRollbackUtils {

	/** Rolls back all stores of the schema of the storage system but those with {@link EStorageOption#NO_ROLLBACK}. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch)
			throws StorageException {
		// Iterates a copy, because the key set is a live view of the schema map.
		for (String storeName : new ArrayList<>(storageSystem.getSchema().getEntryNames())) {
			SchemaEntry entry = storageSystem.getSchema().getEntry(storeName);
			if (entry != null && !entry.usesOption(EStorageOption.NO_ROLLBACK)) {
				performRollback(storageSystem, storeName, storageSystem.getSchema(), timestampByBranch);
			}
		}
	}

	/** Rolls back one store of the storage system, with the options given by the schema, whatever its options. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch) throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		// An empty map means nothing to roll back. It also keeps Collections.min below from
		// throwing on an empty collection.
		if (entry == null || timestampByBranch.isEmpty()) {
			return;
		}
		// Skips the decorator and history access, so the raw layout with timestamped keys is seen.
		// Compression is still applied.
		IStore rawStore = schema.applyStoreOptions(entry, storageSystem.openStore(storeName), true, null);
		// Checked before HISTORIZED, so an entry with both options is rolled back as branched.
		if (entry.usesOption(EStorageOption.BRANCHED)) {
			BranchedStoreUtils.performRollback(rawStore, timestampByBranch);
		} else if (entry.usesOption(EStorageOption.HISTORIZED)) {
			// Uses the earliest timestamp. For {a=100, b=50}, every version newer than 50 is
			// removed.
			rollbackHistorizedStore(rawStore, Collections.min(timestampByBranch.values()));
		} else {
			Class<?> indexClass = loadIndexClass(entry);
			if (IRollbackableIndex.class.isAssignableFrom(indexClass)) {
				// Reached only for stores that are neither branched nor historized, so a null
				// history access passes the open check.
				IndexBase index = storageSystem.openIndexInternal(indexClass.asSubclass(IndexBase.class),
						Optional.of(storeName), null);
				((IRollbackableIndex) index).performRollback(timestampByBranch);
			}
		}
	}

	/** Removes the versions newer than the timestamp and resets the heads of the affected keys. */
	private static void rollbackHistorizedStore(IStore rawStore, long timestamp) throws StorageException {
		List<byte[]> removedKeys = new ArrayList<>();
		Set<byte[]> changedKeys = new TreeSet<>(ByteArrayComparator.INSTANCE);
		Map<byte[], byte[]> newHeads = new TreeMap<>(ByteArrayComparator.INSTANCE);
		rawStore.scan(new byte[0], (rawKey, rawValue) -> {
			// Keys shorter than 8 bytes cannot hold a long timestamp suffix. Head keys are handled
			// after the scan.
			if (rawKey.length < 8 || HistorizingStoreBase.isHeadKey(rawKey)) {
				return;
			}
			byte[] key = HistorizingStoreBase.stripTimestampSuffix(rawKey);
			// Strictly greater, so a version stamped exactly at the timestamp is kept.
			if (HistorizingStoreBase.extractTimestampFromKey(rawKey) > timestamp) {
				removedKeys.add(rawKey);
				changedKeys.add(key);
			} else {
				// The scan runs in key order and put overwrites. The last kept version in key
				// order becomes the new head.
				newHeads.put(key, rawValue);
			}
		});
		// Versions are removed before heads are rewritten.
		rawStore.remove(removedKeys);
		PairList<byte[], byte[]> heads = new PairList<>();
		List<byte[]> removedHeads = new ArrayList<>();
		// Only keys that lost a version get their head touched. All other heads stay as they are.
		for (byte[] key : changedKeys) {
			byte[] newHead = newHeads.get(key);
			// Every version of this key was newer than the timestamp, so the key no longer exists.
			if (newHead == null) {
				removedHeads.add(HistorizingStoreBase.headKey(key));
			} else {
				heads.add(HistorizingStoreBase.headKey(key), newHead);
			}
		}
		rawStore.remove(removedHeads);
		rawStore.put(heads);
	}

	/** Loads the index class of the entry. */
	private static Class<?> loadIndexClass(SchemaEntry entry) throws StorageException {
		try {
			// Resolved with the context class loader and initialized, so index classes outside
			// this library's loader are found.
			return Class.forName(entry.getIndexClass(), true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new StorageException("Unknown index class " + entry.getIndexClass(), e);
		}
	}
}
