package org.solmerio.engine.persistence.index;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of indexes mapping string keys to values of one type. Keys starting with {@link #HIDDEN_KEY_PREFIX} are
 * used internally and not reported as entries.
 */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Prefix of internal keys. */
	protected static final String HIDDEN_KEY_PREFIX = "#-#";

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Converts stored bytes to a value. */
	protected abstract T byteArrayToValue(byte[] valueBytes) throws StorageException;

	/** Converts a value to bytes. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Returns whether the key is internal (by default: starts with {@link #HIDDEN_KEY_PREFIX}). */
	protected boolean isHiddenKey(String key) {
		// getAllKeys and getEntriesStartingWith use this to skip internal entries; subclasses may
		// widen it.
		return key.startsWith(HIDDEN_KEY_PREFIX);
	}

	/** Returns the value of the key or null (also for the key null). */
	public T getValue(String key) throws StorageException {
		if (key == null) {
			return null;
		}
		byte[] bytes = store.getWithString(key);
		if (bytes == null) {
			return null;
		}
		return byteArrayToValue(bytes);
	}

	/** Returns the values of the keys in the same order (null for missing keys). */
	public List<T> getValues(List<String> keys) throws StorageException {
		return getValues(keys, true);
	}

	/**
	 * Returns the values of the keys in the same order.
	 *
	 * @param includeMissing
	 *            if true, a missing key gives null at its position; otherwise missing keys are left out (e.g. the
	 *            paths of deleted files).
	 */
	public List<T> getValues(List<String> keys, boolean includeMissing) throws StorageException {
		// Relies on the store returning one entry per key in the same order, with null for a
		// missing key.
		List<byte[]> allBytes = store.getWithStrings(keys);
		List<T> result = new ArrayList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			byte[] bytes = allBytes.get(i);
			// Without includeMissing the result can be shorter than the keys, so positions no
			// longer correspond.
			if (bytes == null) {
				if (includeMissing) {
					result.add(null);
				}
			} else {
				result.add(byteArrayToValue(bytes));
			}
		}
		return result;
	}

	/** Stores the value for the key. */
	public void setValue(String key, T value) throws StorageException {
		store.putWithString(key, valueToByteArray(value));
	}

	/** Stores the values for the keys. */
	public void setValues(PairList<String, T> keysValues) throws StorageException {
		// All values are converted before writing, so a failing conversion stores none of them.
		PairList<String, byte[]> converted = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			converted.add(keysValues.getFirst(i), valueToByteArray(keysValues.getSecond(i)));
		}
		store.putWithStrings(converted);
	}

	/** Stores the value, merged with the existing value of the key (if any) by the merge function. */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> merge) throws StorageException {
		T existing = getValue(key);
		if (existing != null) {
			// The merge gets the existing value first; with no existing value the new one is
			// stored unmerged.
			value = merge.apply(existing, value);
		}
		setValue(key, value);
	}

	/** Removes the key. */
	public void removeValue(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Removes the keys. */
	public void removeValues(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/** Removes all entries whose key starts with one of the prefixes. */
	public void removeEntriesStartingWith(List<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			// Prefixes are encoded as UTF-8 like the keys; hidden keys are not excluded here.
			store.removeByPrefix(prefix.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Returns all (non-hidden) keys in key order. */
	public List<String> getAllKeys() throws StorageException {
		List<String> keys = new ArrayList<>();
		// An empty prefix scans the whole store.
		store.scanKeys(new byte[0], (key, value) -> {
			String stringKey = new String(key, StandardCharsets.UTF_8);
			if (!isHiddenKey(stringKey)) {
				keys.add(stringKey);
			}
		});
		return keys;
	}

	/** Returns all (non-hidden) entries in key order. */
	public PairList<String, T> getAllEntries() throws StorageException {
		// The empty prefix matches every key.
		return getEntriesStartingWith("");
	}

	/** Returns all (non-hidden) entries whose key starts with the prefix. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(List.of(prefix));
	}

	/** Returns all (non-hidden) entries whose key starts with one of the prefixes. */
	public PairList<String, T> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, T> result = new PairList<>();
		// Exceptions raised while converting are collected by the callback and rethrown once all
		// scans are done.
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String stringKey = new String(key, StandardCharsets.UTF_8);
				if (!isHiddenKey(stringKey)) {
					result.add(stringKey, byteArrayToValue(value));
				}
			}
		};
		// Overlapping prefixes such as "a" and "ab" report the shared entries twice.
		for (String prefix : prefixes) {
			store.scan(prefix, callback);
		}
		callback.throwCaughtException();
		return result;
	}
}
