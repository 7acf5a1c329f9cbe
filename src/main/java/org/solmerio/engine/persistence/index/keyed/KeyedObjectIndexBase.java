package org.solmerio.engine.persistence.index.keyed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index keeping the versions of keyed objects over time. Each version is stored under the object's id, a 0 byte and
 * the 8-byte timestamp of the version.
 */
public abstract class KeyedObjectIndexBase<T> extends IndexBase {

	/** Separates id and timestamp in keys. */
	private static final byte SEPARATOR = 0;

	/** Describes the objects. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store);
		this.describer = describer;
	}

	/** Returns the describer of the objects. */
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** Stores the objects as versions at the timestamps (replacing a version of the same id and time). */
	public void store(PairList<Long, T> timestampsAndObjects) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>(timestampsAndObjects.size());
		for (int i = 0; i < timestampsAndObjects.size(); i++) {
			T object = timestampsAndObjects.getSecond(i);
			// Key layout: UTF-8 id, a 0 byte, then the timestamp as 8 big-endian bytes; e.g. id
			// "a" at 5 gives 61 00 00 00 00 00 00 00 00 05.
			keysValues.add(versionKey(describer.getId(object), timestampsAndObjects.getFirst(i)),
					describer.serialize(object));
		}
		// Written in one call; a pair with an existing id and timestamp replaces that version.
		store.put(keysValues);
	}

	/** Returns the newest version of the object or null. */
	public T getById(String id) throws StorageException {
		byte[][] newest = new byte[1][];
		// Versions of one id are scanned in key order, which for non-negative timestamps is
		// ascending time, so the last match is the newest.
		store.scan(idPrefix(id), (key, value) -> {
			// The length check drops keys of longer ids that merely start with this prefix, i.e.
			// ids containing a NUL character.
			if (key.length == idPrefix(id).length + Long.BYTES) {
				newest[0] = value;
			}
		});
		if (newest[0] == null) {
			return null;
		}
		return describer.deserialize(newest[0]);
	}

	/** Returns the newest version of every object. */
	public List<T> getAllNewestVersions() throws StorageException {
		Map<String, byte[]> newest = new LinkedHashMap<>();
		// put replaces earlier versions, leaving the newest per id; ids keep the order of their
		// first key.
		store.scan(new byte[0], (key, value) -> newest.put(extractId(key), value));
		List<T> result = new ArrayList<>();
		for (byte[] value : newest.values()) {
			result.add(describer.deserialize(value));
		}
		return result;
	}

	/**
	 * Returns the history of the objects existing at the timestamp: their versions up to the timestamp with the values
	 * of the given attributes followed by those of the exact value attributes.
	 */
	public List<TimedShallowObjectState> query(List<String> attributes, PairList<String, String> exactValueAttributes,
			long timestamp) throws StorageException {
		List<Function<T, String>> accessors = new ArrayList<>();
		for (String attribute : attributes) {
			accessors.add(describer.getValueAccessor(attribute));
		}
		for (int i = 0; i < exactValueAttributes.size(); i++) {
			accessors.add(describer.getValueAccessor(exactValueAttributes.getFirst(i)));
		}
		Map<String, List<Long>> timestamps = new LinkedHashMap<>();
		Map<String, List<String[]>> values = new LinkedHashMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The timestamp is always the last 8 bytes of the key.
				long versionTimestamp = ByteBuffer.wrap(key, key.length - Long.BYTES, Long.BYTES).getLong();
				// Later versions are skipped; an object with only later versions is absent from
				// the result.
				if (versionTimestamp > timestamp) {
					return;
				}
				T object = describer.deserialize(value);
				// Value positions: the attributes first, then the exact value attributes, as
				// getFrozenValue expects.
				String[] versionValues = new String[accessors.size()];
				for (int i = 0; i < versionValues.length; i++) {
					versionValues[i] = accessors.get(i).apply(object);
				}
				String id = extractId(key);
				timestamps.computeIfAbsent(id, x -> new ArrayList<>()).add(versionTimestamp);
				values.computeIfAbsent(id, x -> new ArrayList<>()).add(versionValues);
			}
		};
		store.scan(new byte[0], callback);
		// Rethrows an exception caught during the scan.
		callback.throwCaughtException();
		List<TimedShallowObjectState> result = new ArrayList<>();
		for (String id : timestamps.keySet()) {
			result.add(new TimedShallowObjectState(id, timestamps.get(id), values.get(id)));
		}
		return result;
	}

	/** Returns the key prefix of the versions of the object. */
	private static byte[] idPrefix(String id) {
		byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
		// A 0 byte occurs in UTF-8 only for the NUL character, so for other ids it marks the end
		// of the id unambiguously.
		return ByteBuffer.allocate(idBytes.length + 1).put(idBytes).put(SEPARATOR).array();
	}

	/** Returns the key of the version. */
	private static byte[] versionKey(String id, long timestamp) {
		byte[] prefix = idPrefix(id);
		return ByteBuffer.allocate(prefix.length + Long.BYTES).put(prefix).putLong(timestamp).array();
	}

	/** Returns the id of a version key. */
	private static String extractId(byte[] key) {
		// The id is everything before the separator byte and the 8 timestamp bytes.
		return new String(key, 0, key.length - Long.BYTES - 1, StandardCharsets.UTF_8);
	}
}
