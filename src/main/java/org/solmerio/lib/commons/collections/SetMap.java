package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys (null allowed unless the backing map forbids it) to sets of values. A key only exists if a set
 * was created for it, i.e. if values were added.
 */
public class SetMap<K, V> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, Set<V>> map;

	/** Constructor using a hash map. */
	public SetMap() {
		this(new HashMap<>());
	}

	/** Constructor using the given (empty) map from keys to sets, e.g. one with special key comparison. */
	public SetMap(Map<K, Set<V>> map) {
		// The map is used as given, not copied: it must start empty, and its key comparison
		// governs all lookups.
		this.map = map;
	}

	/** Adds a value to the set of the key. */
	public void add(K key, V value) {
		// Each new key gets a HashSet whatever the backing map is, so values always compare by
		// equals and hashCode.
		map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
	}

	/** Adds all values to the set of the key (the key is created even if the values are empty). */
	public void addAll(K key, Collection<? extends V> values) {
		// Even with empty values the key is created, so containsCollection then reports true for
		// an empty set.
		map.computeIfAbsent(key, k -> new HashSet<>()).addAll(values);
	}

	/** Adds all values of the other map to the sets of their keys. */
	public void addAll(SetMap<? extends K, ? extends V> other) {
		for (Map.Entry<? extends K, ? extends Set<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the set of the key or null if there is none. */
	public Set<V> getCollection(K key) {
		// The returned set is the stored one, so changes to it alter this map.
		return map.get(key);
	}

	/** Returns the set of the key or an empty set if there is none. */
	public Set<V> getCollectionOrEmpty(K key) {
		Set<V> set = map.get(key);
		if (set == null) {
			return CollectionUtils.emptySet();
		}
		return set;
	}

	/** Returns whether there is a set for the key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns all keys that have a set. */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Removes all keys and values. */
	public void clear() {
		map.clear();
	}
}
