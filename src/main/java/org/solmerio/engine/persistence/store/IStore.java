package org.solmerio.engine.persistence.store;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A key/value store with byte array keys and values. Keys are ordered by unsigned lexicographic comparison.
 */
public interface IStore {

	/** Returns the name of the store. */
	String getName();

	/** Returns the value stored for the key or null. */
	byte[] get(byte[] key) throws StorageException;

	/** Returns the values for the keys in the same order (null for missing keys). */
	List<byte[]> get(List<byte[]> keys) throws StorageException;

	/** Stores the given value for the key. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Stores all given key/value pairs. */
	void put(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the key. */
	void remove(byte[] key) throws StorageException;

	/** Removes all given keys. */
	void remove(List<byte[]> keys) throws StorageException;

	/** Removes all keys starting with the prefix. */
	void removeByPrefix(byte[] prefix) throws StorageException;

	/**
	 * Scans all entries with keys between beginKey and endKey (both inclusive) in key order. A null endKey means no
	 * upper bound.
	 */
	void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Scans all entries whose key starts with the prefix. */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/** Scans all entries whose key starts with one of the prefixes. */
	void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException;

	/** Like {@link #scan(byte[], byte[], IKeyValueCallback)}, but the callback gets empty values. */
	void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Like {@link #scan(byte[], IKeyValueCallback)}, but the callback gets empty values. */
	void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException;
}
