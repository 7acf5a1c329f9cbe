package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores covered files for each commit and partition. Allows efficient lookups for given time ranges.
 */
@AIndex(name = TestCoverageDeltaIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-delta";

	/** The value being stored. */
	private static final byte[] TESTED_MARKER_VALUE = { 0 };

	/** Constructor. */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/** Creates an index key from the given parts. */
	private static byte[] makeKey(long timestamp, String partition, String uniformPath) {
		// The 8-byte timestamp prefix orders keys by time first, which makes range scans over
		// timestamps possible. The partition and path follow it, joined by "#!#".
		return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(timestamp),
				StringUtils.stringToBytes(partition + "#!#" + uniformPath));
	}

	/**
	 * Returns the partition part of the given index key.
	 */
	private static String getPartition(byte[] key) {
		// Bytes 0 to 7 hold the timestamp, so the text part starts at offset 8.
		String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
		return PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(suffix)[0];
	}

	/** Returns the uniform path part of the given index key. */
	private static String getUniformPath(byte[] key) {
		String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
		// This assumes the partition contains no separator; otherwise index 1 would return part of
		// the partition rather than the path.
		return PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(suffix)[1];
	}

	/**
	 * Returns the timestamp part of the given index key.
	 */
	private static long getTimestamp(byte[] key) {
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, 0, 8));
	}

	/**
	 * Adds an entry for the given covered file at the timestamp of the given commit. It belongs to the partition with
	 * the given name.
	 */
	public void addCoveredFile(CommitDescriptor commit, String partition, String uniformPath) throws StorageException {
		// Only the presence of the key matters; the stored value is a fixed marker.
		store.put(makeKey(commit.getTimestamp(), partition, uniformPath), TESTED_MARKER_VALUE);
	}

	/**
	 * Returns a list of all uniform paths under the given path prefix covered in the given partitions for the given
	 * commit timestamp.
	 */
	public List<String> getCoveredFilesForPartitionsAndPathPrefix(long commitTimestamp, List<String> partitions,
			String pathPrefix) throws StorageException {
		// Each prefix is timestamp plus partition plus path prefix, so only entries at exactly
		// this timestamp match. Matching is by raw prefix, so "src/a" also matches "src/ab".
		List<byte[]> prefixes = CollectionUtils.map(partitions, partition -> makeKey(commitTimestamp, partition, pathPrefix));
		List<String> uniformPaths = new ArrayList<>();

		// The scan callback may run concurrently, so appends to the shared list are synchronized.
		// The resulting order is not defined.
		store.scan(prefixes, (key, value) -> {
			synchronized (uniformPaths) {
				uniformPaths.add(getUniformPath(key));
			}
		});

		return uniformPaths;
	}

	/**
	 * Returns for each partition the summary statistics (count, min, max, avg) of the timestamps of all entries in the
	 * given time range whose uniform path is under the given path prefix. Entries not belonging to the given
	 * partitions are ignored.
	 */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			List<String> partitions, String pathPrefix) throws StorageException {
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);

		Map<String, LongSummaryStatistics> result = partitions.stream()
				.collect(Collectors.toMap(partitionName -> partitionName, partitionName -> new LongSummaryStatistics()));

		// The range is chosen only by the 8-byte timestamp prefix; partition and path are filtered
		// per entry below.
		store.scan(beginKey, endKey, (key, value) -> {
			String partition = getPartition(key);
			String uniformPath = getUniformPath(key);
			synchronized (result) {
				// we have to synchronize on the data structures we write
				if (uniformPath.startsWith(pathPrefix) && result.containsKey(partition)) {
					// Partitions that were not requested are skipped, and every requested
					// partition appears in the result even when its count is zero.
					result.get(partition).accept(getTimestamp(key));
				}
			}
		});

		return result;
	}

	/**
	 * Returns summary statistics (count, min, max, avg) of the timestamps of all entries in the given time range whose
	 * uniform path is under the given path prefix.
	 */
	public LongSummaryStatistics getTestSummaryStatistics(long beginTimestamp, long endTimestamp, String pathPrefix)
			throws StorageException {
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);

		LongSummaryStatistics result = new LongSummaryStatistics();

		store.scan(beginKey, endKey, (key, value) -> {
			String uniformPath = getUniformPath(key);
			synchronized (result) {
				if (uniformPath.startsWith(pathPrefix)) {
					result.accept(getTimestamp(key));
				}
			}
		});

		return result;
	}

}
