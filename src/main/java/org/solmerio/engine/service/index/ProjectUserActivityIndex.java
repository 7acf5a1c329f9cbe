package org.solmerio.engine.service.index;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keys consist of the project bytes, a zero byte, then the 8-byte day-start timestamp. Values are
 * serialized HashSets of MD5 digests of usernames.
 */
@AIndex(name = ProjectUserActivityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectUserActivityIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "project-user-activity";

	private static final byte[] SEPARATOR = new byte[] { 0 };

	/** {@inheritDoc} */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}

	/**
	 * Records activity of (possibly) multiple users for the given project at the time given by the timestamp (in milliseconds from 1970) truncated to the start of the (UTC) day.
	 */
	public void recordActivity(String project, Collection<String> usernames, long timestamp) throws StorageException {
		// Every timestamp on the same UTC day maps to one key. For example, 10:00 and 23:59 on one
		// day share the entry for 00:00.
		long timestampAtStartOfDay = truncateToStartOfDay(Instant.ofEpochMilli(timestamp));

		byte[] key = makeKey(timestampAtStartOfDay, project);
		// This is a read-modify-write without locking, so concurrent calls for the same project
		// and day can lose names.
		HashSet<String> value = deserialize(store.get(key));
		value.addAll(anonymize(usernames));
		store.put(key, StorageUtils.serialize(value));
	}

	/** Anonymizes the set of usernames */
	private static Collection<String> anonymize(Collection<String> usernames) {
		// Only digests are stored, so counting still works while the raw names are never written.
		return CollectionUtils.map(usernames, Digester::createMD5Digest);
	}

	/** Creates a key for a set of usernames that were active in a specific project at the specific timestamp (that must be truncated to the start of the day). */
	private static byte[] makeKey(long timestamp, String project) {
		// The zero separator keeps the project name apart from the timestamp. The timestamp must
		// come last because hasTimestampOlderThan reads the final 8 bytes.
		return ByteArrayUtils.concat(new byte[][] { StringUtils.stringToBytes(project), SEPARATOR, ByteArrayUtils.longToByteArray(timestamp) });
	}

	private static long truncateToStartOfDay(Instant timestamp) {
		return timestamp.truncatedTo(ChronoUnit.DAYS).toEpochMilli();
	}

	/**
	 * Reads amount of unique users who were active on the given list of projects between `startTimestamp` and `endTimestamp`. In doing so the project-specific user activities resulting from
	 * {@link #recordActivity} in the given time interval are internally aggregated for all given projects. For example, the user "A" would be counted at most once if he made contributions in
	 * all of the three given projects for the entire time-span. The user count only refers to the days from the one of `startTimestamp` up to, but excluding, the one of `endTimestamp`.
	 */
	public Integer getNumberOfUniqueUsers(List<String> projects, Instant startTimestamp, Instant endTimestamp) throws StorageException {
		Set<String> uniqueUsers = new HashSet<>();
		for (String project : projects) {
			// A user active in several projects is counted once, because the digests are merged
			// into one set.
			uniqueUsers.addAll(getUniqueUsers(project, startTimestamp, endTimestamp));
		}
		return uniqueUsers.size();

	}

	public Set<String> getUniqueUsers(String project, Instant startTimestamp, Instant endTimestamp) throws StorageException {
		byte[] startKey = makeKey(truncateToStartOfDay(startTimestamp), project);
		// -1 so that the entry of the day of the end timestamp lies after the end key
		byte[] endKey = makeKey(truncateToStartOfDay(endTimestamp) - 1, project);

		Set<String> userNames = new HashSet<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The scan may invoke the callback from several threads, so writes to the shared
				// set are synchronized.
				synchronized (userNames) {
					userNames.addAll(deserialize(value));
				}
			}
		};

		store.scan(startKey, endKey, callback);
		// Exceptions raised inside the callback are collected and rethrown here after the scan has
		// finished.
		callback.throwCaughtException();

		return userNames;
	}

	/**
	 * Reads the old entry for the given day (assuming a non-null input byte array) or creates a new entry (if a null value was passed).
	 */
	private static HashSet<String> deserialize(byte[] valueBytes) throws StorageException {
		if (valueBytes == null) {
			return new HashSet<>();
		}
		return (HashSet<String>) StorageUtils.deserialize(valueBytes);
	}

	/**
	 * Purges all entries
	 * with a timestamp older than the given threshold.
	 */
	public void purgeEntriesOlderThan(Instant thresholdTimestamp) throws StorageException {
		// This lists every key in the store, so the cost grows with the total number of entries.
		List<byte[]> keys = StorageUtils.listKeys(store);

		List<byte[]> keysToDelete = CollectionUtils.filter(keys, key -> hasTimestampOlderThan(key, thresholdTimestamp));
		store.remove(keysToDelete);
	}

	private static boolean hasTimestampOlderThan(byte[] key, Instant thresholdTimestamp) {
		// The timestamp is the last 8 bytes of the key, as laid out by makeKey.
		byte[] timestampBytes = Arrays.copyOfRange(key, key.length - 8, key.length);
		Instant timestamp = Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(timestampBytes));
		return timestamp.isBefore(thresholdTimestamp);
	}
}
