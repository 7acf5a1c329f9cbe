package org.solmerio.lib.commons.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A map with two keys per value, organized as a map from first keys to maps from second keys to values. */
public class TwoDimHashMap<K1, K2, V> {

	/** The underlying map. */
	private final Map<K1, Map<K2, V>> map = new HashMap<>();

	/** Stores the value for the two keys and returns the previous value (or null). */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		// A null result also occurs when null was stored; use containsKey to tell both cases
		// apart.
		return map.computeIfAbsent(firstKey, k -> new HashMap<>()).put(secondKey, value);
	}

	/** Returns the value for the two keys or null. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		return secondMap.get(secondKey);
	}

	/** Returns whether a value is stored for the two keys. */
	public boolean containsKey(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		return secondMap != null && secondMap.containsKey(secondKey);
	}

	/** Removes the value for the two keys and returns it (or null); a first key without values is removed, too. */
	public V remove(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		V value = secondMap.remove(secondKey);
		// Dropping the emptied inner map keeps every first key backed by at least one value, so
		// remove(firstKey) and the null results below mean "no values".
		if (secondMap.isEmpty()) {
			map.remove(firstKey);
		}
		return value;
	}

	/** Removes all values for the first key and returns whether there were any. */
	public boolean remove(K1 firstKey) {
		// Inner maps are never left empty by removal, so a non-null result means values existed.
		return map.remove(firstKey) != null;
	}

	/** Returns a read-only view of the first keys. */
	public UnmodifiableSet<K1> getFirstKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns a read-only view of the second keys for the first key (empty if there are none). */
	public UnmodifiableSet<K2> getSecondKeys(K1 firstKey) {
		// Unlike getSecondMap, an unknown first key yields an empty set rather than null.
		return CollectionUtils.asUnmodifiable(map.getOrDefault(firstKey, Collections.emptyMap()).keySet());
	}

	/** Returns a read-only view of the map from second keys to values for the first key or null if there is none. */
	public UnmodifiableMap<K2, V> getSecondMap(K1 firstKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(secondMap);
	}

	/** Returns a read-only view of the values for the first key or null if there are none. */
	public UnmodifiableCollection<V> getValuesByFirstKey(K1 firstKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(secondMap.values());
	}
}
