/*
 * Stores Long values in a value index as fixed 8-byte arrays, converting both ways with
 * ByteBuffer, whose default byte order is big endian.
 */
package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Value index with long values (stored as 8 bytes, big endian).
 */
public class LongIndex extends ValueIndexBase<Long> {

	/** Constructor. */
	public LongIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected Long byteArrayToValue(byte[] valueBytes) throws StorageException {
		// Any stored array of another length, such as a 4-byte one, is rejected here rather than
		// misread as a long.
		if (valueBytes.length != Long.BYTES) {
			throw new StorageException("Stored value is no long");
		}
		return ByteBuffer.wrap(valueBytes).getLong();
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(Long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}
}
