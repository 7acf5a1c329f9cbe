package org.solmerio.lib.commons.cache4j;

/** A cache that computes missing values on demand; computing may fail with X. */
public interface ICache<K, V, X extends Exception> {

	/** Returns the (possibly cached) value for the key. */
	V obtain(K key) throws X;
}
