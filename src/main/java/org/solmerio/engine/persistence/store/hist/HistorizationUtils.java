package org.solmerio.engine.persistence.store.hist;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for the raw data of historized (unbranched) and branched stores.
 */
public class HistorizationUtils {

	/**
	 * Returns all versions of the key written from start to end (both inclusive) as pairs of timestamp and value, in
	 * ascending timestamp order. Deletions have a null value. For a branched store, these are the versions written in
	 * the commits of all branches.
	 */
	public static PairList<Long, byte[]> queryHistory(byte[] key, long start, long end, IStore rawStore,
			SchemaEntry schemaEntry) throws StorageException {
		// Branched stores keep no timestamp-suffixed keys, so their history is read from the
		// commits.
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			return queryBranchedHistory(key, start, end, rawStore);
		}
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.HISTORIZED), "Expected historized store");
		PairList<Long, byte[]> result = new PairList<>();
		// The range also holds raw keys of longer keys that start with this key, as well as the
		// head entry; both are filtered out below.
		rawStore.scan(HistorizingStoreBase.timestampKey(key, start), HistorizingStoreBase.timestampKey(key, end),
				(rawKey, rawValue) -> {
					// For a 3-byte key, only 11-byte raw keys are its versions. The head entry
					// repeats the newest value, and its all-0xFF suffix would read as timestamp
					// -1.
					if (rawKey.length != key.length + 8 || HistorizingStoreBase.isHeadKey(rawKey)) {
						return;
					}
					byte[] value = rawValue;
					if (HistorizingStoreBase.isDeletionValue(rawValue)) {
						value = null;
					}
					result.add(HistorizingStoreBase.extractTimestampFromKey(rawKey), value);
				});
		return result;
	}

	/** Returns the versions of the key written in the commits (of any branch) from start to end (both inclusive). */
	private static PairList<Long, byte[]> queryBranchedHistory(byte[] key, long start, long end, IStore rawStore)
			throws StorageException {
		PairList<Long, byte[]> result = new PairList<>();
		// Commit keys of all branches come in no timestamp order, hence the sort at the end.
		for (byte[] commitKey : BranchedStoreUtils.getCommitKeys(rawStore)) {
			long timestamp = BranchedStoreUtils.parseCommitKey(commitKey).getSecond();
			if (timestamp < start || timestamp > end) {
				continue;
			}
			byte[] rawValue = rawStore.get(BranchCommitReadingStore
					.commitEntryKey(BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey), key));
			// No entry means the key was not written in that commit.
			if (rawValue == null) {
				continue;
			}
			if (BranchCommitReadingStore.isTombStone(rawValue)) {
				result.add(timestamp, null);
			} else {
				result.add(timestamp, BranchCommitReadingStore.resolveDataReference(rawValue, rawStore));
			}
		}
		// The versions of several branches are interleaved, so they are sorted by timestamp.
		CollectionUtils.sortByFirst(result);
		return result;
	}
}
