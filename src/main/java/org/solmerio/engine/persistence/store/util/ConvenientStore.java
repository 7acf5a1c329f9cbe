package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store wrapper that adds access with string keys (stored as their UTF-8 bytes).
 */
public class ConvenientStore extends DelegatingStore {

	/** Constructor. */
	public ConvenientStore(IStore store) {
		super(store);
	}

	/** Converts a string key to bytes. */
	private static byte[] toBytes(String key) {
		// Non-ASCII characters take several bytes: "é" becomes the two bytes C3 A9. Unpaired
		// surrogates are replaced, so two different strings can map to one key.
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts string keys to bytes. */
	private static List<byte[]> toBytes(List<String> keys) {
		// The input order is kept, so the values returned by getWithStrings line up with the keys.
		List<byte[]> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(toBytes(key));
		}
		return result;
	}

	/** Returns the value for the string key or null. */
	public byte[] getWithString(String key) throws StorageException {
		return get(toBytes(key));
	}

	/** Returns the values for the string keys (null for missing ones). */
	public List<byte[]> getWithStrings(List<String> keys) throws StorageException {
		return get(toBytes(keys));
	}

	/** Stores the value under the string key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		put(toBytes(key), value);
	}

	/** Stores the values under the string keys. */
	public void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> converted = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			converted.add(toBytes(keysValues.getFirst(i)), keysValues.getSecond(i));
		}
		put(converted);
	}

	/** Removes the string key. */
	public void removeWithString(String key) throws StorageException {
		remove(toBytes(key));
	}

	/** Removes the string keys. */
	public void removeWithStrings(List<String> keys) throws StorageException {
		remove(toBytes(keys));
	}

	/** Scans all entries whose key starts with the string prefix. */
	public void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		// The prefix matches by bytes, so "ab" matches "abc" and "ab-1".
		scan(toBytes(prefix), callback);
	}
}
