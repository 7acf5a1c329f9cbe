/*
 * Stores String values in a value index as UTF-8 bytes and decodes them with the same charset, so
 * an empty string becomes a zero-length array.
 */
package org.solmerio.engine.persistence.index;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Value index with string values (stored as UTF-8).
 */
public class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	public StringIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected String byteArrayToValue(byte[] valueBytes) {
		// This String constructor replaces malformed UTF-8 sequences instead of failing.
		return new String(valueBytes, StandardCharsets.UTF_8);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}
}
