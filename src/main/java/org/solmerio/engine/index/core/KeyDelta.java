package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The change of a store: the keys that were added or changed and the keys that were deleted. A key is never in both
 * sets. Immutable.
 */
public class KeyDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The empty delta. */
	public static final KeyDelta EMPTY = new KeyDelta(Collections.emptyList(), Collections.emptyList());

	/** The added or changed keys. */
	private final TreeSet<StorageKey> addedOrChangedKeys;

	/** The deleted keys. */
	private final TreeSet<StorageKey> deletedKeys;

	/** Constructor. A key given as both added and deleted counts as deleted. */
	public KeyDelta(Collection<StorageKey> addedOrChangedKeys, Collection<StorageKey> deletedKeys) {
		// The TreeSet copies drop duplicates and sort the keys, so the getters and the string
		// lists come out in key order.
		this.addedOrChangedKeys = new TreeSet<>(addedOrChangedKeys);
		this.deletedKeys = new TreeSet<>(deletedKeys);
		// This keeps the two sets disjoint, with deleted taking precedence. Example: added {a, b}
		// and deleted {b} give added {a} and deleted {b}.
		this.addedOrChangedKeys.removeAll(this.deletedKeys);
	}

	/** Creates a delta from string keys. */
	public static KeyDelta fromStrings(Collection<String> addedOrChangedKeys, Collection<String> deletedKeys) {
		return new KeyDelta(toStorageKeys(addedOrChangedKeys), toStorageKeys(deletedKeys));
	}

	/** Converts strings to storage keys. */
	private static List<StorageKey> toStorageKeys(Collection<String> keys) {
		List<StorageKey> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(new StorageKey(key));
		}
		return result;
	}

	/** Converts storage keys to strings. */
	private static List<String> toStrings(Collection<StorageKey> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (StorageKey key : keys) {
			result.add(key.toString());
		}
		return result;
	}

	/**
	 * Merges deltas that happened one after the other (in list order). A later change of a key overrides an earlier
	 * one.
	 */
	public static KeyDelta mergeDeltas(List<KeyDelta> deltas) {
		Set<StorageKey> added = new TreeSet<>();
		Set<StorageKey> deleted = new TreeSet<>();
		for (KeyDelta delta : deltas) {
			// The order of these four steps makes the later delta win. Example: a delta that
			// deletes k, then one that adds k, gives k as added only. The reverse order gives k as
			// deleted only. An empty list gives an empty delta.
			added.removeAll(delta.deletedKeys);
			deleted.addAll(delta.deletedKeys);
			deleted.removeAll(delta.addedOrChangedKeys);
			added.addAll(delta.addedOrChangedKeys);
		}
		return new KeyDelta(added, deleted);
	}

	/** Returns the added or changed keys (sorted, unmodifiable). */
	public Set<StorageKey> getAddedOrChangedKeys() {
		return Collections.unmodifiableSet(addedOrChangedKeys);
	}

	/** Returns the deleted keys (sorted, unmodifiable). */
	public Set<StorageKey> getDeletedKeys() {
		return Collections.unmodifiableSet(deletedKeys);
	}

	/** Returns the added or changed keys as (UTF-8) strings in key order. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return toStrings(addedOrChangedKeys);
	}

	/** Returns the deleted keys as (UTF-8) strings in key order. */
	public List<String> getDeletedKeysAsStrings() {
		return toStrings(deletedKeys);
	}

	/** Returns the number of keys in this delta. */
	public int size() {
		// The sets are disjoint, so no key is counted twice.
		return addedOrChangedKeys.size() + deletedKeys.size();
	}

	/** Returns whether the delta contains no keys. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** Splits this delta into deltas of at most maxSize keys each. An empty delta gives an empty list. */
	public List<KeyDelta> split(int maxSize) {
		CCSMAssert.isTrue(maxSize > 0, "Maximal delta size must be positive");
		List<KeyDelta> result = new ArrayList<>();
		// A delta that fits is returned as this same instance, not a copy.
		if (size() <= maxSize) {
			if (!isEmpty()) {
				result.add(this);
			}
			return result;
		}
		List<StorageKey> added = new ArrayList<>();
		List<StorageKey> deleted = new ArrayList<>();
		// Added keys are emitted before deleted keys, so one chunk can hold both. Example: three
		// added, two deleted and maxSize 2 give {a1, a2}, {a3, d1} and {d2}.
		for (StorageKey key : addedOrChangedKeys) {
			added.add(key);
			flushIfFull(added, deleted, maxSize, result);
		}
		for (StorageKey key : deletedKeys) {
			deleted.add(key);
			flushIfFull(added, deleted, maxSize, result);
		}
		if (!added.isEmpty() || !deleted.isEmpty()) {
			// The last chunk holds the remainder and can be smaller than maxSize.
			result.add(new KeyDelta(added, deleted));
		}
		return result;
	}

	/** Adds a delta of the collected keys to the result and clears them if maxSize is reached. */
	private static void flushIfFull(List<StorageKey> added, List<StorageKey> deleted, int maxSize,
			List<KeyDelta> result) {
		if (added.size() + deleted.size() >= maxSize) {
			// The constructor copies the lists, so clearing them afterwards does not affect the
			// delta just added.
			result.add(new KeyDelta(added, deleted));
			added.clear();
			deleted.clear();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChangedKeys + ", deleted: " + deletedKeys;
	}
}
