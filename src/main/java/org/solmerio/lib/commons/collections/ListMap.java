package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from keys (null allowed) to lists of values; values keep their insertion order and duplicates are kept. A
 * key only exists if a list was created for it, i.e. if values were added.
 */
public class ListMap<K, V> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, List<V>> map = new HashMap<>();

	/** Constructor. */
	public ListMap() {
		// empty map
	}

	/** Copy constructor; the value lists are copied as well. */
	public ListMap(ListMap<K, ? extends V> other) {
		// addAll(K, Collection) fills a new list per key, so the copy shares no lists with other;
		// the values themselves are shared.
		addAll(other);
	}

	/** Adds a value to the list of the key. */
	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** Adds all values to the list of the key (the key is created even if the values are empty). */
	public void addAll(K key, Collection<? extends V> values) {
		// The key is created even for empty values, so containsCollection can be true for a key
		// with no values.
		map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
	}

	/** Adds all values of the other map to this map. */
	public void addAll(ListMap<? extends K, ? extends V> other) {
		other.map.forEach(this::addAll);
	}

	/** Returns the list of the key or null if there is none. */
	public List<V> getCollection(K key) {
		// This is the stored list itself, so changes to it change this map.
		return map.get(key);
	}

	/** Returns whether there is a list for the key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Removes the list of the key and returns it (null if there was none). */
	public List<V> removeCollection(K key) {
		return map.remove(key);
	}

	/** Returns all keys that have a list. */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns the values of all lists in one list. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		// Lists are joined in HashMap key order, which is unspecified. Insertion order is kept
		// within each list.
		map.values().forEach(result::addAll);
		return result;
	}
}
