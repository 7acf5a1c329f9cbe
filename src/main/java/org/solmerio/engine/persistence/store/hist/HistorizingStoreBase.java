package org.solmerio.engine.persistence.store.hist;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of stores keeping the history of each key without branches. In the underlying store, each version of a
 * key is kept under the key followed by the 8-byte timestamp of the write; the newest version is also kept under the
 * key followed by {@link #HEAD_SUFFIX}. Deletions are stored as {@link #DELETION_VALUE}.
 */
public abstract class HistorizingStoreBase extends PartitionStoreBase {

	/** Length of the timestamp suffix. */
	private static final int SUFFIX_LENGTH = 8;

	/** Suffix of the head version of a key (larger than every timestamp suffix). */
	private static final byte[] HEAD_SUFFIX = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };

	/** Value marking a deletion. */
	private static final byte[] DELETION_VALUE = "#-#DELETED#-#".getBytes(StandardCharsets.UTF_8);

	/** The underlying store. */
	private final IStore store;

	/** The timestamp read (inclusive); null to read the head. */
	private final Long readTimestamp;

	/** The timestamp of writes; null if writing is not allowed. */
	private final Long writeTimestamp;

	/** Constructor. */
	protected HistorizingStoreBase(IStore store, Long readTimestamp, Long writeTimestamp) {
		super(store.getName());
		this.store = store;
		this.readTimestamp = readTimestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/** Returns whether the raw key is the head version of a key. */
	public static boolean isHeadKey(byte[] rawKey) {
		// A raw key shorter than the suffix cannot be a head key.
		return rawKey.length >= SUFFIX_LENGTH
				&& Arrays.equals(rawKey, rawKey.length - SUFFIX_LENGTH, rawKey.length, HEAD_SUFFIX, 0, SUFFIX_LENGTH);
	}

	/** Returns the timestamp of a (non-head) raw key. */
	public static long extractTimestampFromKey(byte[] rawKey) {
		// The timestamp is read as a big-endian long; for example, the suffix 00 00 00 00 00 00 00
		// 01 gives 1.
		return ByteBuffer.wrap(rawKey, rawKey.length - SUFFIX_LENGTH, SUFFIX_LENGTH).getLong();
	}

	/** Returns the key without its timestamp (or head) suffix. */
	public static byte[] stripTimestampSuffix(byte[] rawKey) {
		// Needs a raw key of at least 8 bytes; a shorter one gives a negative length, which
		// Arrays.copyOf rejects.
		return Arrays.copyOf(rawKey, rawKey.length - SUFFIX_LENGTH);
	}

	/** Returns whether the raw value marks a deletion. */
	public static boolean isDeletionValue(byte[] rawValue) {
		// A value whose bytes equal the marker reads as a deletion, so it can never be stored as a
		// live value.
		return Arrays.equals(DELETION_VALUE, rawValue);
	}

	/** Returns the raw key of a key at a timestamp. */
	static byte[] timestampKey(byte[] key, long timestamp) {
		// Big-endian encoding makes the byte order of non-negative timestamps follow their numeric
		// order.
		return ByteBuffer.allocate(key.length + SUFFIX_LENGTH).put(key).putLong(timestamp).array();
	}

	/** Returns the raw key of the head version of a key. */
	public static byte[] headKey(byte[] key) {
		return ByteBuffer.allocate(key.length + SUFFIX_LENGTH).put(key).put(HEAD_SUFFIX).array();
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		byte[] value;
		if (readTimestamp == null) {
			// The head is read with one lookup instead of a scan.
			value = store.get(headKey(key));
		} else {
			// A one-element array, because the lambda cannot assign a local variable.
			byte[][] newest = new byte[1][];
			// The scan runs in ascending order and the last match wins, which gives the newest
			// version at or before the read timestamp. The length check skips longer keys that
			// share the prefix.
			store.scan(timestampKey(key, 0), timestampKey(key, readTimestamp), (rawKey, rawValue) -> {
				if (rawKey.length == key.length + SUFFIX_LENGTH) {
					newest[0] = rawValue;
				}
			});
			value = newest[0];
		}
		// A deletion marker reads as an absent key.
		if (value == null || isDeletionValue(value)) {
			return null;
		}
		return value;
	}

	/** Writes the raw value (a value or the deletion marker) as new version and head. */
	private void write(byte[] key, byte[] rawValue, PairList<byte[], byte[]> rawEntries) throws StorageException {
		// The check runs before anything is stored, since all raw entries are collected first and
		// put in one call.
		if (writeTimestamp == null) {
			throw new StorageException("Store " + getName() + " is opened for reading only!");
		}
		// Writing the same key twice at one write timestamp overwrites that version.
		rawEntries.add(timestampKey(key, writeTimestamp), rawValue);
		rawEntries.add(headKey(key), rawValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		keysValues.add(key, value);
		doBatchPut(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			write(keysValues.getFirst(i), keysValues.getSecond(i), rawEntries);
		}
		store.put(rawEntries);
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemove(byte[] key) throws StorageException {
		doBatchRemove(List.of(key));
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		for (byte[] key : keys) {
			// Removal writes the marker instead of deleting, so the deletion stays in the history
			// and older versions stay readable.
			write(key, DELETION_VALUE, rawEntries);
		}
		store.put(rawEntries);
	}

	/** Collects the visible version of each key in the range and passes on the non-deleted ones. */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		// Tree maps with the comparator match byte arrays by content and hand the keys to the
		// callback in sorted order.
		Map<byte[], byte[]> visible = new TreeMap<>(ByteArrayComparator.INSTANCE);
		Map<byte[], Long> visibleTimestamps = new TreeMap<>(ByteArrayComparator.INSTANCE);
		// The end is widened so that raw keys of endKey followed by a suffix fall in range. Longer
		// keys caught by this are dropped after the suffix is stripped.
		store.scan(beginKey, generateEndKey(endKey), (rawKey, rawValue) -> {
			if (rawKey.length < SUFFIX_LENGTH) {
				return;
			}
			// For example, "ab" followed by 8 suffix bytes gives the key "ab".
			byte[] key = stripTimestampSuffix(rawKey);
			if (ByteArrayComparator.INSTANCE.compare(key, beginKey) < 0
					|| ByteArrayComparator.INSTANCE.compare(key, endKey) > 0) {
				return;
			}
			boolean head = isHeadKey(rawKey);
			// When reading the head, only head entries count and versions are ignored.
			if (readTimestamp == null) {
				if (head) {
					visible.put(key, rawValue);
				}
				return;
			}
			if (head) {
				return;
			}
			long timestamp = extractTimestampFromKey(rawKey);
			Long previous = visibleTimestamps.get(key);
			// Keeps the newest version at or before the read timestamp for each key, whatever
			// order the versions arrive in.
			if (timestamp <= readTimestamp && (previous == null || previous < timestamp)) {
				visibleTimestamps.put(key, timestamp);
				visible.put(key, rawValue);
			}
		});
		for (Map.Entry<byte[], byte[]> entry : visible.entrySet()) {
			// Deletions are dropped only after the newest version is chosen, so an older live
			// version never shows through.
			if (!isDeletionValue(entry.getValue())) {
				callback.callback(entry.getKey(), includeValue ? entry.getValue() : new byte[0]);
			}
		}
	}
}
