package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index reflects a key/value store plus trend information. For a set of
 * keys, this index stores data (values) for one or more timestamps. The
 * metaphor is that each key has a trend of values.
 */
public class TrendIndexBase<T extends Serializable> extends IndexBase implements IRollbackableIndex {

	/**
	 * Byte array indicating a deleted entry of the trend index, i.e. that in the
	 * project snapshot the file was deleted. This is used to make sure trend data
	 * doesn't start earlier than the file was last created.
	 * <p>
	 * Note: this is byte array consisting of a single {@code -1}.
	 */
	private static final byte[] TOMB_STONE_MARKER = { (byte) 0xFF };

	/** Separates the uniform path from the commit part of a key. */
	private static final byte[] TIMESTAMP_SEPARATOR = { (byte) 0xFE };

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** Sets/overrides the current values for the files in the given map. */
	public void setValues(PairList<String, T> updatedKeysAndValues, CommitDescriptor commit) throws StorageException {
		// maps the full key (including timestamp information) to the serialized
		// values of the corresponding file in the context of the given commit
		PairList<byte[], byte[]> values = new PairList<>();

		byte[] suffix = createKeySuffix(commit);

		for (int i = 0; i < updatedKeysAndValues.size(); i++) {
			String uniformPath = updatedKeysAndValues.getFirst(i);
			byte[] key = createKey(suffix, uniformPath);

			// Goes through the overridable valueToBytes, so a subclass must keep valueToBytes and
			// bytesToValue symmetric.
			values.add(key, valueToBytes(updatedKeysAndValues.getSecond(i)));
		}

		store.put(values);
	}

	/**
	 * @param suffix
	 *            The suffix, see {@code createKeySuffix()}.
	 * @param uniformPath
	 *            The uniformPath of a resource.
	 * @return The full key to be used for a store.
	 */
	private static byte[] createKey(byte[] suffix, String uniformPath) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(uniformPath), suffix);
	}

	/** Serializes value. */
	protected byte[] valueToBytes(T value) throws StorageException {
		return StorageUtils.serialize(value);
	}

	/** De-serializes value. */
	@SuppressWarnings("unchecked")
	protected T bytesToValue(byte[] value) throws StorageException {
		return (T) StorageUtils.deserialize(value);
	}

	/**
	 * Marks the keys of the given list as deleted (i.e. the associated file doesn't
	 * exist in this snapshot any more).
	 */
	public void removeValues(List<String> deletedKeys, CommitDescriptor commit) throws StorageException {
		// maps the full key (including timestamp information) to the tombstone
		// marker in the context of the given commit
		PairList<byte[], byte[]> values = new PairList<>();

		byte[] suffix = createKeySuffix(commit);

		for (String key : deletedKeys) {
			// Builds the same key as createKey, so the tombstone sits at exactly the slot a value
			// for this commit would use.
			values.add(ByteArrayUtils.concat(StringUtils.stringToBytes(key), suffix), TOMB_STONE_MARKER);
		}

		store.put(values);
	}

	/**
	 * @param commit
	 *            The commit the key suffix is created for.
	 * @return The byte array suffix to be used in the keys of the store.
	 */
	private static byte[] createKeySuffix(CommitDescriptor commit) {
		// Key layout is uniform path bytes, then 0xFE, then the commit's branch timestamp key.
		return ByteArrayUtils.concat(TIMESTAMP_SEPARATOR, commit.toBranchTimestampKey());
	}

	/**
	 * Returns the trend for the given uniformPath, i.e. the ordered list of trend
	 * values along with their associated time stamp. Only the values with a
	 * timestamp from {@code start} (inclusive) to {@code end} (exclusive) and after
	 * the last deletion are returned.
	 */
	public List<TrendEntry<T>> extractTrend(String uniformPath, long start, long end) throws StorageException {
		// The prefix ends with the separator. Keys of other paths that merely share these bytes
		// are filtered by the length check in the callback.
		byte[] prefix = ByteArrayUtils.concat(StringUtils.stringToBytes(uniformPath), TIMESTAMP_SEPARATOR);
		TrendExtractionCallback callback = new TrendExtractionCallback(start, end, prefix);
		store.scan(prefix, callback);

		// The scan callback cannot throw StorageException directly, so any exception it caught is
		// rethrown here before the partial result is used.
		callback.throwCaughtException();

		// Only tombstones inside [start, end) are seen. A deletion before start does not cut the
		// trend.
		return callback.cleanupTrend();
	}

	/**
	 * Returns the trend for the given uniformPath, i.e. the list of trend values
	 * along with their associated time stamp, from the latest commit backwards.
	 * Only the values in {@code relevantCommits} are regarded, up to the latest
	 * deletion.
	 */
	public List<TrendEntry<T>> extractTrend(String uniformPath, List<CommitDescriptor> relevantCommits)
			throws StorageException {
		// Keys and values are aligned by index with the sorted commits, so timestamps at 336 can
		// be taken from sortedRelevantCommits.get(i).
		List<CommitDescriptor> sortedRelevantCommits = CollectionUtils.sort(relevantCommits);
		List<byte[]> keys = CollectionUtils.map(sortedRelevantCommits,
				commit -> createKey(createKeySuffix(commit), uniformPath));
		List<byte[]> values = store.get(keys);

		List<TrendEntry<T>> result = new ArrayList<>();
		// Walks from the last sorted commit backwards, so the first tombstone met ends the trend.
		// Unlike the range variant, the result is in reverse order.
		for (int i = values.size() - 1; i >= 0; i--) {
			byte[] value = values.get(i);
			if (value == null)
				continue; // value can be null if no trend data exists for this particular commit
				// and we should continue

			// we stop if there is a tombstone
			if (Arrays.equals(value, TOMB_STONE_MARKER))
				break;
			// The timestamp comes from the commit descriptor, not from the stored key.
			result.add(new TrendEntry<>(sortedRelevantCommits.get(i).getTimestamp(), bytesToValue(value)));
		}
		return result;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// currently nothing to rollback
	}

	/**
	 * Specialized callback to extract and cleanup the trend.
	 * <p>
	 * Delegates handling of exceptions to
	 * {@link ExceptionHandlingKeyValueCallbackBase}.
	 */
	private final class TrendExtractionCallback extends ExceptionHandlingKeyValueCallbackBase {
		/** Resulting trend entries. */
		private final List<TrendEntry<T>> result = new ArrayList<>();
		private final long start;
		private final long end;
		private final byte[] prefix;

		private TrendExtractionCallback(long start, long end, byte[] prefix) {
			this.start = start;
			this.end = end;
			this.prefix = prefix;
		}

		@Override
		protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
			// Accepts only keys whose part after the separator is exactly 8 bytes, the part
			// decoded as the timestamp below.
			if (key.length != prefix.length + 8) {
				// the file might be a substring of another => we skip keys that are of a
				// different length than the prefix + timestamp
				return;
			}

			long timestamp = ByteArrayUtils
					.byteArrayToLong(Arrays.copyOfRange(key, key.length - 8, key.length));
			// Start is inclusive and end exclusive: with start 100 and end 200, 100 is kept and
			// 200 is dropped.
			if (timestamp < start || timestamp >= end) {
				// irrelevant in the range given by the user
				return;
			}

			if (Arrays.equals(TOMB_STONE_MARKER, value)) {
				// A null value marks a deletion for cleanupTrend.
				result.add(new TrendEntry<>(timestamp, null));
			} else {
				result.add(new TrendEntry<>(timestamp, bytesToValue(value)));
			}
		}

		/**
		 * Sorts the collected entries by timestamp and returns only those after the
		 * last deletion.
		 */
		public List<TrendEntry<T>> cleanupTrend() {
			// sort the data so we can search for tombstones easily
			Collections.sort(result);

			// After the ascending sort, the first null found from the end is the latest deletion.
			// Only entries after it are returned, as a copy. A trailing tombstone gives an empty
			// list, and no tombstone gives all entries.
			for (int i = result.size() - 1; i >= 0; --i) {
				if (result.get(i).getValue() == null) {
					return new ArrayList<>(result.subList(i + 1, result.size()));
				}
			}

			return result;
		}
	}

	/** The value of a particular point of a trend. */
	public static class TrendEntry<T> implements Comparable<TrendEntry<T>> {

		/** The timestamp for the trend value. */
		private final long timestamp;
		/**
		 * the actual value; can be {@code null} if this entry marks a "deleted" file.
		 */
		private final T value;

		/** Constructor. */
		public TrendEntry(long timestamp, T value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		/** Returns the timestamp. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the value. */
		public T getValue() {
			return value;
		}

		@Override
		public int compareTo(TrendEntry<T> other) {
			// Orders only by timestamp, so entries with equal timestamps compare as 0.
			return Long.compare(timestamp, other.timestamp);
		}
	}

}
