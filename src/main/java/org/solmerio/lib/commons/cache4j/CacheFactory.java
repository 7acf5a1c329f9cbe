package org.solmerio.lib.commons.cache4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Central registry of all caches. Caches are only weakly referenced, so
 * registering does not keep them alive.
 */
public class CacheFactory {

	/** The singleton instance. */
	private static final CacheFactory INSTANCE = new CacheFactory();

	/** The registered caches. */
	private final Set<BasicCache<?, ?, ?>> caches = Collections.newSetFromMap(new WeakHashMap<>());

	/** Only the singleton. */
	private CacheFactory() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static CacheFactory getInstance() {
		return INSTANCE;
	}

	/** Registers a cache. */
	/* package */ synchronized void register(BasicCache<?, ?, ?> cache) {
		// The weak set keeps a cache only while it is reachable elsewhere. BasicCache does not
		// override equals, so distinct caches never collide.
		caches.add(cache);
	}

	/**
	 * Removes the cached data of all registered caches.
	 *
	 * @param forgetCaches
	 *            if true, the caches are also unregistered, i.e. later calls do
	 *            not clear them any more.
	 */
	public void clearAllCachedData(boolean forgetCaches) {
		ArrayList<BasicCache<?, ?, ?>> toClear;
		synchronized (this) {
			// The copy is cleared outside the lock, so cache locks are never taken while the
			// factory lock is held. Caches registered after the copy are not cleared by this call.
			toClear = new ArrayList<>(caches);
			if (forgetCaches) {
				caches.clear();
			}
		}
		for (BasicCache<?, ?, ?> cache : toClear) {
			cache.clear();
		}
	}
}
