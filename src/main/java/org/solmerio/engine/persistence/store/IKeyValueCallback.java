package org.solmerio.engine.persistence.store;

/**
 * Callback receiving the key/value pairs found during a scan of an {@link IStore}.
 */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called for each key/value pair found. For key-only scans the value is an empty array.
	 */
	void callback(byte[] key, byte[] value);
}
