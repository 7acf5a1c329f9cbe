package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable store key with value semantics (usable in sets and maps).
 */
public class StorageKey implements Serializable, Comparable<StorageKey> {

	private static final long serialVersionUID = 1L;

	/** The key bytes. */
	private final byte[] bytes;

	/** Creates the key for the UTF-8 bytes of the string. */
	public StorageKey(String key) {
		this(key.getBytes(StandardCharsets.UTF_8));
	}

	/** Creates the key from bytes. */
	public StorageKey(byte[] bytes) {
		// Cloned here and in getBytes so the key cannot change while it is held in a set or map.
		this.bytes = bytes.clone();
	}

	/** Returns a copy of the key bytes. */
	public byte[] getBytes() {
		return bytes.clone();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey && Arrays.equals(bytes, ((StorageKey) other).bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(StorageKey other) {
		// Unsigned order, e.g. a byte 0xFF sorts after 0x01; a key sorts before every longer key
		// it is a prefix of.
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	/** Returns the key decoded as UTF-8 string. */
	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
