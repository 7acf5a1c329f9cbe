package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * An index to cache log infos from an SVN repository.
 * </p>
 * <p>
 * The index provides two operations: (1) Store log infos from an SVN repository. (2) The index is
 * used as a lookup to suggest, when history within a given time frame is requested, which
 * revisions actually fall into that time frame. Moreover it is used to request log entries after a
 * given revision to the newest revision known to the cache. Additionally, external infos are
 * stored per timestamp.
 * </p>
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMMIT_ISOLATED,
		EStorageOption.NO_ROLLBACK })
public class SvnLogCacheIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name of this index. */
	public static final String NAME = "svn-log-cache";

	/**
	 * Separator between revision keys as defined in
	 * {@link #makeRevisionKey(String, long)}.
	 * It is important that this separator is the smallest byte used anywhere in the
	 * context.
	 */
	private static final byte[] REVISION_SEPARATOR = { 1 };

	/**
	 * Separator between timestamp keys as defined in
	 * {@link #makeTimestampKey(String, long)}.
	 * It is important that this separator is the smallest byte used anywhere in the
	 * context.
	 * The revision separator is theoretically allowed to be identical to the byte of
	 * the timestamp separator as the keyspaces must never intersect.
	 */
	private static final byte[] TIMESTAMP_SEPARATOR = { 2 };

	/**
	 * Start string when generating external infos keys in
	 * {@link #makeExternalInfosKey(long)}.
	 * It is important that this prefix is the smallest byte used anywhere in the context.
	 */
	private static final byte[] EXTERNAL_INFOS_PREFIX = { 3 };

	/**
	 * Value to store the timestamp for which external infos have been available most
	 * recently.
	 */
	private static final byte[] LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY = StringUtils
			.stringToBytes("##latest##");

	/** Constructor. */
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}

	/** Insert data into the store. */
	public void insertLogEntries(List<SvnChangeEntry> entries) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		for (SvnChangeEntry entry : entries) {
			// Each entry yields two records: the serialized entry under its revision key and the
			// revision under its timestamp key. A later entry with the same root and timestamp
			// replaces the earlier mapping.
			keysValues.add(
					makeRevisionKey(entry.getRepositoryRoot(), entry.getRevision()),
					StorageUtils.serialize(entry));
			keysValues.add(makeTimestampKey(entry.getRepositoryRoot(), entry.getTimestamp()),
					makeRevisionValue(entry.getRevision(), false));
		}

		// All records of the list are written in a single put.
		store.put(keysValues);
	}

	/**
	 * Adds an artificial mapping from the given timestamp to the given revision.
	 */
	public void insertTimestampToRevisionMapping(long timestamp, long revision,
			String repositoryRoot) throws StorageException {
		// Only a timestamp key is written here, no revision key. That is why invalidation skips
		// the revision-key delete for artificial values.
		store.put(makeTimestampKey(repositoryRoot, timestamp),
				makeRevisionValue(revision, true));
	}

	/** Creates the value that represents the given revision. */
	private static byte[] makeRevisionValue(long revision, boolean isArtificial) {
		if (isArtificial) {
			// The sign marks an artificial value, e.g. revision 42 is stored as -42. Revision 0
			// cannot carry the mark, since -0 equals 0.
			revision = -revision;
		}
		return ByteArrayUtils.longToByteArray(revision);
	}

	/** Extracts the revision from a value. */
	private static long extractRevisionValue(byte[] value) {
		// Readers get the plain revision whether the value is artificial or not: -42 and 42 both
		// yield 42.
		return Math.abs(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Returns {@code true} if the given value represents an artificial revision. */
	private static boolean isArtificialRevision(byte[] value) {
		return ByteArrayUtils.byteArrayToLong(value) < 0;
	}

	/** Creates the key for a timestamp. */
	private static byte[] makeTimestampKey(String repositoryRoot, long timestamp) {
		return makeTimestampKey(StringUtils.stringToBytes(repositoryRoot), timestamp);
	}

	/** Creates the key for a timestamp. */
	private static byte[] makeTimestampKey(byte[] repositoryRoot, long timestamp) {
		// Key layout is root bytes, the separator, then the encoded timestamp. The range scans
		// below depend on this shared prefix per root.
		return ByteArrayUtils.concat(repositoryRoot, TIMESTAMP_SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Creates a key for a given revision. */
	private static byte[] makeRevisionKey(String repositoryRoot, long revision) {
		// The separator differs from the timestamp separator, so revision and timestamp keys of
		// the same root fall into disjoint ranges.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(repositoryRoot), REVISION_SEPARATOR,
				ByteArrayUtils.longToByteArray(revision));
	}

	/**
	 * Retrieve the log entry for the given revision. Returns null if no information is
	 * available.
	 */
	public SvnChangeEntry getRepositoryLog(String repositoryRoot, long revision)
			throws StorageException {
		return (SvnChangeEntry) StorageUtils.deserialize(store.get(makeRevisionKey(repositoryRoot, revision)));
	}

	/**
	 * Retrieves log entries from the given revision (exclusive!) until (inclusive)
	 * the latest available revision.
	 * The returned list is guaranteed to be sorted according to the entries' revision.
	 */
	public List<SvnChangeEntry> getLogEntriesAfter(String repositoryRoot, long revision)
			throws StorageException {
		List<SvnChangeEntry> result = Collections
				.synchronizedList(new ArrayList<SvnChangeEntry>());
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add((SvnChangeEntry) StorageUtils.deserialize(value));
			}
		};

		// start is exclusive, so +1
		store.scan(makeRevisionKey(repositoryRoot, revision + 1), makeRevisionKey(repositoryRoot, Long.MAX_VALUE),
				callback);
		// Deserialization errors raised inside the callback are held and rethrown here, after the
		// scan has finished.
		callback.throwCaughtException();

		// Sorting gives the promised revision order independently of the byte order in which the
		// scan delivered the keys.
		Collections.sort(result);
		return result;
	}

	/**
	 * Retrieves the revision with the exact same timestamp as given.
	 * Returns empty if no such revision is cached.
	 */
	public Optional<Long> getRevisionForExactTimestamp(String repositoryRoot, long timestamp) throws StorageException {
		byte[] value = store.get(makeTimestampKey(repositoryRoot, timestamp));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(extractRevisionValue(value));
	}

	/**
	 * <p>
	 * Returns the latest revision known to the given rooted repository with a timestamp less than or equal to the given timestamp.
	 * </p>
	 * <p>
	 * If the cache contains an exact match then that revision is returned. Otherwise, the maximum
	 * revision known to the cache with a timestamp less than the given timestamp is returned.
	 * If the cache contains no revision for the given timestamp or any preceding timestamp, revision 0 is returned.
	 * </p>
	 */
	public long getOriginRevisionForTimestamp(String repositoryRoot, long timestamp) throws StorageException {

		byte[] repositoryRootBytes = StringUtils.stringToBytes(repositoryRoot);

		byte[] exactMatch = store.get(makeTimestampKey(repositoryRootBytes, timestamp));
		if (exactMatch != null) {
			return extractRevisionValue(exactMatch);
		}

		// do not use binary search on the next smaller timestamps, so that we
		// can more easily check for artificial hits with correctly computed timestamps
		long delta = DateUtils.hoursToMilliseconds(24);
		long upperKey = timestamp;
		// The search walks backwards in 24-hour windows. For a timestamp of 100 hours, the first
		// window spans 76h to 100h and the next 52h to 76h, until 0 is reached.
		long lowerKey = Math.max(0, upperKey - delta);
		// A timestamp of 0 or below never enters the loop, so without an exact match the result is
		// 0.
		while (upperKey > 0) {
			final long[] maxRevision = new long[] { 0 };
			store.scan(makeTimestampKey(repositoryRootBytes, lowerKey),
					makeTimestampKey(repositoryRootBytes, upperKey), (key, value) -> {
						maxRevision[0] = Math.max(maxRevision[0], extractRevisionValue(value));
					});
			// A window whose values are all 0 counts as empty. The highest revision in the window
			// wins, not the one with the latest timestamp.
			if (maxRevision[0] > 0) {
				return maxRevision[0];
			}

			delta *= 1;

			upperKey = lowerKey;
			lowerKey = Math.max(0, upperKey - delta);
		}
		return 0;
	}

	/**
	 * Stores the external infos for the given timestamp.
	 * Infos must be stored in chronologically increasing order of timestamps.
	 * This method must never be called for timestamps that already have infos.
	 */
	public void insertExternalInfos(long timestamp, SvnExternalsInfo externalInfos) throws StorageException {
		byte[] latestTimestamp = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestamp != null) {
			long latestTimestampValue = ByteArrayUtils.byteArrayToLong(latestTimestamp);
			// An equal timestamp is rejected too, so each timestamp receives infos at most once.
			if (timestamp <= latestTimestampValue) {
				throw new StorageException("May not insert external infos for timestamp " + timestamp
						+ " as already stored for larger timestamp " + latestTimestampValue
						+ " (violation of chronological insertion)");
			}
		}

		store.put(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY,
				ByteArrayUtils.longToByteArray(timestamp));
		store.put(makeExternalInfosKey(timestamp), StorageUtils.serialize(externalInfos));
	}

	/** Creates the key for the external infos associated with the given timestamp. */
	private static byte[] makeExternalInfosKey(long timestamp) {
		// External infos keys carry no repository root, so they are shared by all repositories in
		// this store.
		return ByteArrayUtils.concat(EXTERNAL_INFOS_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the latest external infos in the store.
	 * If the store contains no infos, then an empty object is returned.
	 */
	public SvnExternalsInfo getLatestExternalInfos() throws StorageException {
		byte[] latestTimestamp = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestamp == null) {
			// Unlike getExternalInfos, which returns null in this case, an empty object is
			// returned here.
			return new SvnExternalsInfo();
		}

		long latestTimestampValue = ByteArrayUtils.byteArrayToLong(latestTimestamp);
		return (SvnExternalsInfo) StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestampValue)));
	}

	/**
	 * Returns the external infos for the given timestamp.
	 * If the store has no infos for the given timestamp <b>yet</b>, it returns the most recent
	 * infos known to the store with a stamp less than the given timestamp.
	 * If the store contains no infos at all for the given timestamp or any lower timestamp,
	 * null is returned.
	 */
	public SvnExternalsInfo getExternalInfos(long timestamp) throws StorageException {
		byte[] latestTimestamp = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestamp == null) {
			return null;
		}

		long latestTimestampValue = ByteArrayUtils.byteArrayToLong(latestTimestamp);
		// Timestamps at or after the latest stored one are answered from the latest key without
		// scanning.
		if (timestamp >= latestTimestampValue) {
			return (SvnExternalsInfo) StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestampValue)));
		}

		// start with a small delta
		return scanForClosestExternalInfos(timestamp);
	}

	/** Internally used method to scan for external infos with a timestamp less than the given one. */
	private SvnExternalsInfo scanForClosestExternalInfos(long timestamp) throws StorageException {
		long delta = DateUtils.minutesToMilliseconds(5);
		// The first window ends one past timestamp so that infos stored at exactly timestamp are
		// covered. The windows then grow to 5, 10, 20 minutes and so on backwards.
		long upperKey = timestamp + 1;
		long lowerKey = Math.max(0, upperKey - delta);
		while (upperKey > 0) {
			Pair<byte[], byte[]> bestKeyAndValue = new Pair<>(null, null);
			store.scan(makeExternalInfosKey(lowerKey), makeExternalInfosKey(upperKey),
					(key, value) -> {
						// Keys differ only in their timestamp bytes, so the greatest key is the
						// latest infos within the window.
						if (bestKeyAndValue.getFirst() == null
								|| ByteArrayComparator.INSTANCE.compare(bestKeyAndValue.getFirst(), key) < 0) {
							bestKeyAndValue.setFirst(key);
							bestKeyAndValue.setSecond(value);
						}
					});

			if (bestKeyAndValue.getSecond() != null) {
				return (SvnExternalsInfo) StorageUtils.deserialize(bestKeyAndValue.getSecond());
			}

			// double the delta if nothing was found so far
			delta *= 2;

			upperKey = lowerKey;
			lowerKey = Math.max(0, upperKey - delta);
		}

		return null;
	}

	/** Returns {@code true} if no information is stored yet. */
	public boolean isEmpty() throws StorageException {
		// Only the latest-timestamp key is checked. After any invalidation this reports empty,
		// even if older infos remain stored.
		return store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY) == null;
	}

	/**
	 * Invalidates all information from the given timestamp until "the end of time" (as
	 * far as java long can measure it) for all the given repositories.
	 */
	public void invalidateInformationStartingFrom(long timestamp, Collection<String> affectedRepositoryRoots)
			throws StorageException {
		// This removes infos of every repository, because their keys are not per root.
		StorageUtils.deleteRange(store, makeExternalInfosKey(timestamp), makeExternalInfosKey(Long.MAX_VALUE));
		// invalidate any timestamp in the future that has ever been stored
		store.remove(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);

		// Keys are collected during the scans and removed in one call afterwards, not while
		// scanning.
		List<byte[]> deletedKeys = Collections.synchronizedList(new ArrayList<byte[]>());
		for (String repositoryRoot : affectedRepositoryRoots) {
			byte[] startKey = makeTimestampKey(repositoryRoot, timestamp);
			byte[] endKey = makeTimestampKey(repositoryRoot, Long.MAX_VALUE);
			store.scan(startKey, endKey, (key, value) -> {
				deletedKeys.add(key);
				long revision = extractRevisionValue(value);
				// Artificial mappings have no log entry of their own. For real ones the log entry
				// under the revision key is deleted as well.
				if (!isArtificialRevision(value)) {
					deletedKeys.add(makeRevisionKey(repositoryRoot, revision));
				}
			});
		}
		store.remove(deletedKeys);
	}
}
