package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index provides metric results for files, stored per partition and
 * uniform path.
 */
@AIndex(name = "(dynamic)", options = EStorageOption.BRANCHED)
public class MetricsIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics";

	/** The separator used between partition identifier and path. */
	public static final String SEPARATOR = "#!#";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Returns deserialized values for all partition and path pairs. */
	public List<Object> getValues(PairList<String, String> partitionsAndPathes) throws StorageException {
		// One result entry per pair, in the order of the given pairs.
		List<Object> result = new ArrayList<>();
		for (byte[] value : getRawValues(partitionsAndPathes)) {
			result.add(StorageUtils.deserializeCompactObject(value));
		}
		return result;
	}

	/** Returns values as byte[] for all partition and path pairs. */
	public List<byte[]> getRawValues(PairList<String, String> partitionsAndPathes) throws StorageException {
		// Keys are built in pair order, and getValue reads index 0, so callers rely on one value
		// per key at the same index.
		return store.getWithStrings(createKeys(partitionsAndPathes));
	}

	/** Returns keys formed from pairs. */
	private static List<String> createKeys(PairList<String, String> partitionsAndPathes) {
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < partitionsAndPathes.size(); i++) {
			keys.add(createKey(partitionsAndPathes.getFirst(i), partitionsAndPathes.getSecond(i)));
		}
		return keys;
	}

	/** Build list of pairs with partitions and pathes. */
	public static PairList<String, String> buildPartitionAndPathList(List<String> partitions, List<String> paths) {
		// Cross product grouped by partition, e.g. partitions [p1, p2] and paths [a, b, c] give 6
		// pairs: p1/a, p1/b, p1/c, p2/a, … An empty list on either side gives an empty result.
		PairList<String, String> partitionAndPaths = new PairList<>();
		for (String partition : partitions) {
			for (String file : paths) {
				partitionAndPaths.add(partition, file);
			}
		}
		return partitionAndPaths;
	}

	/** Get value for a single key. */
	public Object getValue(String partition, String uniformPath) throws StorageException {
		PairList<String, String> partitionsAndPathes = new PairList<>();
		partitionsAndPathes.add(partition, uniformPath);
		// Exactly one pair was passed in, so index 0 holds its value.
		return getValues(partitionsAndPathes).get(0);
	}

	/** Removes value for the given keys. */
	public void removeEntries(Collection<String> uniformPaths, String... partition) throws StorageException {
		// With no partitions given, nothing is removed.
		removeEntries(uniformPaths, Arrays.asList(partition));
	}

	/** Removes value for the given keys. */
	public void removeEntries(Collection<String> uniformPaths, Collection<String> partitions) throws StorageException {
		// Every path is removed in every partition, e.g. 2 paths and 3 partitions give 6 keys,
		// removed in one store call.
		List<String> keysToDelete = new ArrayList<>();

		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keysToDelete.add(createKey(partition, uniformPath));
			}
		}

		store.removeWithStrings(keysToDelete);
	}

	/** Creates the key for a particular partition and uniform path. */
	protected static String createKey(String partition, String uniformPath) {
		// Example: "p1" and "src/A.java" give "p1#!#src/A.java". Parsing splits at the first
		// separator, so a partition must not contain "#!#"; the path may.
		return partition + SEPARATOR + uniformPath;
	}

	/** Sets metricResults for the given partition. */
	public <T extends Serializable> void setValues(PairList<String, T> values, String partition) throws StorageException {
		setValues(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/** Sets metricResults for the given partitions. */
	public <T extends Serializable> void setValues(List<PairList<String, T>> allValues, List<String> partitions)
			throws StorageException {
		// Both lists are parallel: the values at index i belong to the partition at index i.
		CCSMAssert.isTrue(allValues.size() == partitions.size(), "Values and partitions must have same length.");

		// All partitions are collected so that only a single put reaches the store.
		PairList<String, byte[]> valuesToWrite = new PairList<>();
		for (int i = 0; i < allValues.size(); i++) {
			String partition = partitions.get(i);
			PairList<String, T> values = allValues.get(i);
			for (int j = 0; j < values.size(); j++) {
				valuesToWrite.add(createKey(partition, values.getFirst(j)),
						StorageUtils.serializeCompactObject(values.getSecond(j)));
			}
		}

		store.putWithStrings(valuesToWrite);
	}

	/** Sets raw/serialized results for the given partition. */
	public void setRawValues(PairList<String, byte[]> values, String partition) throws StorageException {
		PairList<String, byte[]> valuesToWrite = new PairList<>();
		for (int j = 0; j < values.size(); j++) {
			// Bytes are stored as given, so getValues can only read them if they are in the
			// compact serialized form it deserializes.
			valuesToWrite.add(createKey(partition, values.getFirst(j)), values.getSecond(j));
		}

		store.putWithStrings(valuesToWrite);
	}

	/**
	 * Returns partitions and pathes for a given list of keys, s.t. they can be
	 * passed to {@link #getValues(PairList)}.
	 */
	public static ListMap<String, String> convertKeys(List<String> keys) {
		ListMap<String, String> result = new ListMap<>();
		for (String key : keys) {
			// The separator has no regex metacharacters, so split matches it literally. Limit 2
			// keeps any later "#!#" inside the path. A key without the separator yields one part,
			// and parts[1] then throws ArrayIndexOutOfBoundsException.
			String[] parts = key.split(SEPARATOR, 2);
			// Groups paths by partition, so the map's pairs can be rebuilt for getValues.
			result.add(parts[0], parts[1]);
		}
		return result;
	}

	/** Removes the partition identifier from a key. */
	public static String removePartitionPrefix(String key) {
		// Same first-separator rule as convertKeys: "p1#!#a#!#b" gives "a#!#b".
		return key.split(SEPARATOR, 2)[1];
	}

	/** Remove all keys with the specified prefix for the given partition(s). */
	public void removeKeysStartingWith(String prefix, String... partitions) throws StorageException {

		for (String partition : partitions) {
			// E.g. partition "p1" and prefix "src/" remove every key starting with "p1#!#src/". An
			// empty prefix clears the whole partition.
			byte[] keyPrefix = StringUtils.stringToBytes(createKey(partition, prefix));
			store.removeByPrefix(keyPrefix);
		}
	}

	/** Remove all given keys. */
	public void removeKeys(List<String> keys) throws StorageException {
		// Expects full keys including the partition prefix, as built by createKey.
		store.removeWithStrings(keys);
	}

	/** Returns the partitions holding values. */
	public Set<String> getPartitions() throws StorageException {
		Set<String> partitions = new HashSet<>();
		store.scanKeys(new byte[0],
				(key, value) -> partitions.add(StringUtils.bytesToString(key).split(SEPARATOR, 2)[0]));
		return partitions;
	}

	/** Returns the keys having the given prefix for the given partition(s). */
	public List<String> getKeysStartingWith(String prefix, List<String> partitions) throws StorageException {

		List<String> keys = new ArrayList<>();

		for (String partition : partitions) {
			byte[] searchKey = StringUtils.stringToBytes(createKey(partition, prefix));
			// Collected keys keep their partition prefix and are appended partition by partition.
			// Use removePartitionPrefix or convertKeys to split them.
			store.scanKeys(searchKey, (key, value) -> keys.add(StringUtils.bytesToString(key)));
		}

		return keys;
	}
}
