package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * a {@link LongIndex} that is generic with respect to (method) keys and
 * partitioned.
 * 
 * <p>
 * It takes an infix when creating a key for an entry, so that we can use a
 * single index to keep data belonging to multiple entities. In the context of
 * test gaps, this index is used to keep track of different test coverage
 * infos/coverage infos from multiple branches. For this purpose each key
 * contains a partition value naming the partition it belongs to, a uniform path
 * referencing the file the entry is associated with and then the region.
 * Already stored keys can afterwards be retrieved by prefix search.
 * 
 */
public class PartitionedMethodTimestampIndexBase extends LongIndex {

	/** Entry key at which all present partitions are remembered. */
	private static final String PARTITION_KEY = "__PARTITIONS__";

	/** Constructor: creates a store based index with the given store. */
	public PartitionedMethodTimestampIndexBase(IStore store) {
		super(store);
	}

	/**
	 * The partition bookkeeping entry lives in the same store and must be filtered out of regular
	 * key listings.
	 */
	protected boolean isHiddenKey(String key) {
		return key.equals(PARTITION_KEY);
	}

	/** Returns all partitions present in this index. */
	public Set<String> getPartitions() throws StorageException {
		// Null means no partition was ever added.
		Set<String> partitions = StorageUtils.deserialize(store.getWithString(PARTITION_KEY));
		if (partitions == null) {
			return CollectionUtils.emptySet();
		}
		return partitions;
	}

	/** Adds the given partition to the partitions set */
	protected void addPartition(String partition) throws StorageException {
		// The stored set is copied so that it is only rewritten when the partition is actually
		// new.
		HashSet<String> partitions = new HashSet<>(getPartitions());
		if (partitions.add(partition)) {
			store.putWithString(PARTITION_KEY, StorageUtils.serialize(partitions));
		}
	}

	/**
	 * Removes entries with the given method info keys (i.e. containing
	 * those methods.)
	 */
	public void removeForMethodInfoKeys(List<String> keys) throws StorageException {
		for (String partition : getPartitions()) {
			// Keys are prefixed with every known partition, since the caller's method key does not
			// name one.
			List<String> keysToRemove = CollectionUtils.map(keys, key -> partition + "#!#" + key);
			store.removeWithStrings(keysToRemove);
		}
	}

	/** Removes entries with the given uniform paths */
	public void removeByUniformPath(List<String> uniformPaths) throws StorageException {
		for (String partition : getPartitions()) {
			for (String uniformPath : uniformPaths) {
				// The trailing separator keeps "a/B.java" from also removing "a/B.javax" entries.
				store.removeByPrefix(StringUtils
						.stringToBytes(partition + "#!#" + uniformPath + "#!#"));
			}
		}
	}

	/**
	 * Returns the associated method timestamps for the given method info key.
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKey(String key) throws StorageException {
		if (key == null) {
			return CollectionUtils.emptyList();
		}
		// One lookup per partition; with no partitions the result is empty.
		List<String> keys = CollectionUtils.map(getPartitions(), partition -> partition + "#!#" + key);
		List<Long> values = getValues(keys);
		return getAssociatedTimestamps(PairList.zip(keys, values));
	}

	/** Converts the returned long entries to {@link AssociatedMethodTimestamp}s */
	protected static List<AssociatedMethodTimestamp> getAssociatedTimestamps(PairList<String, Long> pathsAndTestInfos) {
		List<AssociatedMethodTimestamp> associatedTestInfos = new ArrayList<AssociatedMethodTimestamp>();

		for (int i = 0; i < pathsAndTestInfos.size(); i++) {
			String key = pathsAndTestInfos.getFirst(i);
			Long testInfo = pathsAndTestInfos.getSecond(i);
			if (testInfo != null) {
				// Limit 4 splits partition, path, start and end; a separator inside the partition
				// or path would break this.
				String[] keyComponents = PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(key, 4);
				AssociatedMethodTimestamp associatedTestInfo = new AssociatedMethodTimestamp(keyComponents[0],
						keyComponents[1], Integer.valueOf(keyComponents[2]), Integer.valueOf(keyComponents[3]), testInfo);
				associatedTestInfos.add(associatedTestInfo);
			}
		}

		return associatedTestInfos;
	}

	/**
	 * Removes a timestamp from this index. The given region must be the one
	 * defining the method, otherwise this operation will have no effect.
	 */
	public void removeTimestamp(String partition, String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		store.removeWithString(makeKeyFromPartitionPathAndRegion(partition, uniformPath, region));
	}

	/** Sets the given timestamps value for the given key in the given partition */
	public void setTimestamp(String partition, String uniformPath, OffsetBasedRegion region, long timestamp)
			throws StorageException {
		// The partition is recorded before the value so that later cross-partition lookups and
		// removals find it.
		addPartition(partition);
		setValue(makeKeyFromPartitionPathAndRegion(partition, uniformPath, region), timestamp);
	}

	/** Retrieves the timestamp for the given key */
	public Long getTimestamp(String partition, String uniformPath, OffsetBasedRegion region) throws StorageException {
		return getValue(makeKeyFromPartitionPathAndRegion(partition, uniformPath, region));
	}

	/**
	 * Creates a key out of a partition, a uniformPath and an
	 * offsetBasedRegion.
	 */
	public static String makeKeyFromPartitionPathAndRegion(String partition, String uniformPath,
			OffsetBasedRegion region) {
		// Layout is partition#!#path#!#start#!#end, for example "p1#!#a/B.java#!#10#!#42".
		return partition + "#!#"
				+ MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * Creates a key prefix out of a partition, suitable for retrieving values
	 * from the given partition.
	 */
	public static String makeKeyPrefixFromPartitionAndPathPrefix(String partition, String uniformPathPrefix) {
		return partition + "#!#" + uniformPathPrefix;
	}
}
