package org.solmerio.engine.index.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.base.SimpleTimestampedIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Base class for indices that store a complex short + a detailed log entry. The short log entry is used for common
 * operations (browsing the list of log entries). A detailed log entry (which may be more expensive to load) is
 * available for further drill down.
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SimpleTimestampedIndexBase<SHORT_LOG_ENTRY> {

	/** Prefix for info level entries. See {@link #makeTimestampKey(byte[], long)}. */
	private static final byte[] INFO_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(1);

	/** Prefix for warn level entries. See {@link #makeTimestampKey(byte[], long)}. */
	private static final byte[] WARN_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(2);

	/** Prefix for error level entries. See {@link #makeTimestampKey(byte[], long)}. */
	private static final byte[] ERROR_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(3);

	/** Prefix for detailed log entries. See {@link #makeTimestampKey(byte[], long)}. */
	private static final byte[] DETAIL_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(4);

	/**
	 * Create new instance.
	 */
	public LogIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Insert a new log entry. See also {@link #insertEntryWithTimeAdjustment}.
	 */
	public void insertLog(SHORT_LOG_ENTRY shortLog, DETAILED_LOG_ENTRY detailedLog) throws StorageException {
		// This may move the short entry's timestamp forward, so the detailed entry must read it
		// afterwards to share the same key timestamp.
		insertEntryWithTimeAdjustment(shortLog);

		if (detailedLog == null) {
			// if we do not want a detailed log entry,
			// just return now
			// (short entry was already stored)
			return;
		}

		// instead of duplicating the logic from the short log entry insertion,
		// we instead set the timestamp and always use that for storing
		detailedLog.setTimestamp(shortLog.getTimestamp());
		try {
			byte[] key = makeTimestampKey(DETAIL_PARTITION_PREFIX, detailedLog.getTimestamp());
			store.put(key, SerializationUtils.serializeToByteArray(detailedLog));
		} catch (IOException e) {
			throw new StorageException("Could not serialize detailed log!", e);
		}
	}

	/**
	 * Create a key for the partition for the given timestamp.
	 * 
	 * The structure of the key is as follows:
	 *
	 * [{@link #INFO_PARTITION_PREFIX},{@link #WARN_PARTITION_PREFIX},{@link #ERROR_PARTITION_PREFIX},...][timestamp]
	 */
	private static byte[] makeTimestampKey(byte[] keyPrefix, long timestamp) {
		// Example: prefix 2 and timestamp 5 give sixteen bytes, the eight-byte long 2 followed by
		// the eight-byte long 5; each level is a contiguous, time-ordered key range.
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Insert entry, potentially advancing the time in order to avoid overwriting an existing entry.
	 */
	private void insertEntryWithTimeAdjustment(SHORT_LOG_ENTRY entry) throws StorageException {
		long timestamp = entry.getTimestamp();
		boolean foundFreeTimestamp = false;
		while (!foundFreeTimestamp) {
			byte[] infoKey = makeTimestampKey(INFO_PARTITION_PREFIX, timestamp);
			byte[] warnKey = makeTimestampKey(WARN_PARTITION_PREFIX, timestamp);
			byte[] errorKey = makeTimestampKey(ERROR_PARTITION_PREFIX, timestamp);
			// All three levels are checked because the timestamp alone identifies the detailed
			// entry; two short entries at one time, even at different levels, would share and
			// overwrite one detailed entry.
			if (store.get(infoKey) == null && store.get(warnKey) == null && store.get(errorKey) == null) {
				foundFreeTimestamp = true;
			} else {
				// Example: with entries at 100 and 101, a new entry stamped 100 is stored at 102.
				++timestamp;
			}
		}

		entry.setTimestamp(timestamp);

		byte[] keyPrefix = INFO_PARTITION_PREFIX;
		// Errors win over warnings, so an entry with both lands only in the error partition.
		if (entry.getErrorCount() > 0) {
			keyPrefix = ERROR_PARTITION_PREFIX;
		} else if (entry.getWarningCount() > 0) {
			keyPrefix = WARN_PARTITION_PREFIX;
		}
		setEntry(makeTimestampKey(keyPrefix, timestamp), entry);
	}

	/** Return the detailed log entry with the given timestamp. Returns null if unknown. */
	@SuppressWarnings("unchecked")
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		byte[] bytes = store.get(makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp));
		return (DETAILED_LOG_ENTRY) StorageUtils.deserialize(bytes);
	}

	/**
	 * Clear the persistent index. This removes any previously stored data.
	 */
	public void clearAll() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Returns the short log entries of all builds with the log level info for the given timestamps. */
	public List<SHORT_LOG_ENTRY> getInfoEntries(List<Long> timestamps) throws StorageException {
		return getEntries(INFO_PARTITION_PREFIX, timestamps);
	}

	/** Returns the short log entries of all builds with the log level warning for the given timestamps. */
	public List<SHORT_LOG_ENTRY> getWarnEntries(List<Long> timestamps) throws StorageException {
		return getEntries(WARN_PARTITION_PREFIX, timestamps);
	}

	/** Returns the short log entries of all builds with the log level error for the given timestamps. */
	public List<SHORT_LOG_ENTRY> getErrorEntries(List<Long> timestamps) throws StorageException {
		return getEntries(ERROR_PARTITION_PREFIX, timestamps);
	}

	/** Returns info / warn / error entries specified by the given timestamps. */
	private List<SHORT_LOG_ENTRY> getEntries(byte[] keyPrefix, List<Long> timestamps) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(timestamps, t -> makeTimestampKey(keyPrefix, t));
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			if (value != null) {
				result.add(deserializeEntry(value));
			}
		}

		Collections.sort(result);
		return result;
	}

	/**
	 * Returns the short log entries of all builds with the log level info for the given time interval between
	 * startTimestamp and endTimestamp.
	 */
	public List<SHORT_LOG_ENTRY> getInfoEntries(long startTimestamp, long endTimestamp) throws StorageException {
		return getEntries(INFO_PARTITION_PREFIX, startTimestamp, endTimestamp);
	}

	/**
	 * Returns the short log entries of all builds with the log level warning for the given time interval between
	 * startTimestamp and endTimestamp.
	 */
	public List<SHORT_LOG_ENTRY> getWarnEntries(long startTimestamp, long endTimestamp) throws StorageException {
		return getEntries(WARN_PARTITION_PREFIX, startTimestamp, endTimestamp);
	}

	/**
	 * Returns the short log entries of all builds with the log level error for the given time interval between
	 * startTimestamp and endTimestamp.
	 */
	public List<SHORT_LOG_ENTRY> getErrorEntries(long startTimestamp, long endTimestamp) throws StorageException {
		return getEntries(ERROR_PARTITION_PREFIX, startTimestamp, endTimestamp);
	}

	/** Returns info / warn / error entries specified by the given time interval. */
	private List<SHORT_LOG_ENTRY> getEntries(byte[] prefix, long startTimestamp, long endTimestamp)
			throws StorageException {
		final List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				result.add(LogIndexBase.this.deserializeEntry(value));
			}
		};

		byte[] startKey = makeTimestampKey(prefix, startTimestamp);
		byte[] endKey = makeTimestampKey(prefix, endTimestamp);
		// The scan's end key bound comes from the store's range semantics; callers choose
		// timestamps to match.
		store.scan(startKey, endKey, callback);
		callback.throwCaughtException();

		Collections.sort(result);
		return result;
	}

	/**
	 * Purges the index so that only the given amount of logs are saved (per level). The oldest ones will be removed.
	 */
	public void purge(int retainCount) throws StorageException {
		List<Long> oldestTimestamps = new ArrayList<>();

		List<byte[]> errorKeys = getKeys(ERROR_PARTITION_PREFIX);
		oldestTimestamps.add(purge(errorKeys, retainCount));

		List<byte[]> warnKeys = getKeys(WARN_PARTITION_PREFIX);
		oldestTimestamps.add(purge(warnKeys, retainCount));

		List<byte[]> infoKeys = getKeys(INFO_PARTITION_PREFIX);
		oldestTimestamps.add(purge(infoKeys, retainCount));

		// The overall oldest timestamp is the smallest over the three levels, so entries still
		// kept at any level stay reachable.
		long oldestTimestamp = (long) MathUtils.min(oldestTimestamps);
		store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(oldestTimestamp));
	}

	/** Returns all keys for the given prefix. */
	private List<byte[]> getKeys(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scan(prefix, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Purges old entries. Returns the new oldest timestamp. */
	private long purge(List<byte[]> keys, int threshold) throws StorageException {
		// With nothing to drop the currently stored oldest timestamp is reported unchanged.
		if (keys.size() <= threshold) {
			return getOldestTimestamp();
		}

		// Keys are scanned in ascending byte order, which within one prefix is ascending
		// timestamp, so the first ones are the oldest.
		List<byte[]> shortEntryKeysToRemove = keys.subList(0, keys.size() - threshold);

		List<byte[]> keysToRemove = new ArrayList<>(shortEntryKeysToRemove);
		for (int i = 0; i < shortEntryKeysToRemove.size(); i++) {
			byte[] key = shortEntryKeysToRemove.get(i);
			long timestamp = getTimestampFromKey(key);
			byte[] detailEntryKey = makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp);
			// The detailed entry shares the short entry's timestamp and is removed with it.
			keysToRemove.add(detailEntryKey);
		}
		store.remove(keysToRemove);

		// Example: ten keys and threshold three remove indices 0 to 6; index 7 becomes the oldest
		// kept key. A threshold of zero keeps no key, so the time just after the newest removed one is reported.
		if (threshold == 0) {
			return getTimestampFromKey(keys.get(keys.size() - 1)) + 1;
		}
		byte[] newOldestKey = keys.get(keys.size() - threshold);
		return getTimestampFromKey(newOldestKey);
	}

	/** Returns the timestamp from the given key. */
	private static long getTimestampFromKey(byte[] key) {
		// The last eight bytes of every key are the timestamp, whatever the prefix.
		byte[] timestampPart = Arrays.copyOfRange(key, key.length - Long.BYTES, key.length);
		return ByteArrayUtils.byteArrayToLong(timestampPart);
	}
}
