package org.solmerio.engine.persistence.store.util;

import java.util.Collection;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Scan callback that adds all keys to a collection.
 */
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The collection the keys are added to. */
	private final Collection<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(Collection<byte[]> keys) {
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		// Synchronized so concurrent callbacks add to the collection one at a time; the value is
		// ignored.
		keys.add(key);
	}
}
