package org.solmerio.engine.persistence.store.hist;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for the raw data of historized (unbranched) stores.
 */
public class HistorizationUtils {

	/**
	 * Returns all versions of the key written from start to end (both inclusive) as pairs of timestamp and value, in
	 * ascending timestamp order. Deletions have a null value.
	 */
	public static PairList<Long, byte[]> queryHistory(byte[] key, long start, long end, IStore rawStore,
			SchemaEntry schemaEntry) throws StorageException {
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.HISTORIZED), "Expected historized store");
		PairList<Long, byte[]> result = new PairList<>();
		rawStore.scan(HistorizingStoreBase.timestampKey(key, start), HistorizingStoreBase.timestampKey(key, end),
				(rawKey, rawValue) -> {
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
}
