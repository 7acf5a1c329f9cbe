package org.solmerio.lib.commons.cache4j;

import java.util.Map;

import org.solmerio.lib.commons.factory.IParameterizedFactory;

/**
 * Cache that creates missing values with a factory and keeps them in a backend
 * map. <code>null</code> values are cached, too. The cache registers itself
 * with the {@link CacheFactory} so that it can be cleared globally.
 */
public class BasicCache<K, V, X extends Exception> implements ICache<K, V, X> {

	/** The name of the cache (for diagnostics). */
	private final String name;

	/** Creates the values. */
	private final IParameterizedFactory<V, K, X> factory;

	/** Stores the values. */
	private final Map<K, V> backend;

	/** Constructor. */
	public BasicCache(String name, IParameterizedFactory<V, K, X> factory, Map<K, V> backend) {
		this.name = name;
		this.factory = factory;
		this.backend = backend;
		// Registration comes last so that all fields are set before the factory holds a reference.
		CacheFactory.getInstance().register(this);
	}

	/** {@inheritDoc} */
	@Override
	public V obtain(K key) throws X {
		synchronized (backend) {
			// containsKey is used rather than a null check, so cached null values count as hits.
			if (backend.containsKey(key)) {
				return backend.get(key);
			}
		}
		// The factory runs outside the lock, so a slow creation does not block other keys. Two
		// threads missing the same key may both create a value, and the later put wins. If the
		// factory throws, nothing is stored.
		V value = factory.create(key);
		synchronized (backend) {
			backend.put(key, value);
		}
		return value;
	}

	/** Removes all cached values. */
	/* package */ void clear() {
		synchronized (backend) {
			backend.clear();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Cache " + name;
	}
}
