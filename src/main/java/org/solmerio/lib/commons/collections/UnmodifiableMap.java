package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Read-only view of a map; all mutating operations throw {@link UnsupportedOperationException}. */
public class UnmodifiableMap<K, V> implements Map<K, V>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The read-only view of the wrapped map that all calls are delegated to. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		// A view, not a copy: later changes to the source map show through.
		this.map = Collections.unmodifiableMap(map);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/** {@inheritDoc} */
	@Override
	public V get(Object key) {
		return map.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public V remove(Object key) {
		return map.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		map.putAll(m);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		map.clear();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<K> keySet() {
		// The key view is wrapped anew on each call, so repeated calls return distinct but equal
		// objects.
		return new UnmodifiableSet<>(map.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableCollection<V> values() {
		return new UnmodifiableCollection<>(map.values());
	}

	/** {@inheritDoc} */
	@Override
	public Set<Entry<K, V>> entrySet() {
		// Returned as a plain Set, but the JDK wrapper's entries reject setValue, so values cannot
		// be changed through it.
		return map.entrySet();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Follows the Map contract: equal to any map with the same entries.
		return other == this || map.equals(other);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}
