package org.solmerio.lib.commons.cache4j.backend;

import java.util.HashMap;
import java.util.Map;

/** Strategies for storing the values of a cache. */
public enum ECachingStrategy {

	/** All values are kept; the size parameter is ignored. */
	UNLIMITED;

	/** Returns a new, empty storage backend for this strategy and the given maximal size. */
	public <K, V> Map<K, V> getBackend(int maxSize) {
		// maxSize is ignored. Each call returns a new map, so caches never share storage.
		return new HashMap<>();
	}
}
