/*
 * Stores any Serializable value type by handing both conversions to StorageUtils, so a subclass
 * only fixes the type parameter and inherits the byte handling.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Value index storing the values with Java serialization.
 */
public abstract class SerializationBasedValueIndexBase<T extends Serializable> extends ValueIndexBase<T> {

	/** Constructor. */
	protected SerializationBasedValueIndexBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected T byteArrayToValue(byte[] valueBytes) throws StorageException {
		// Decoding is left wholly to StorageUtils; unlike the fixed-size long index, no length or
		// type check is done here.
		return StorageUtils.deserialize(valueBytes);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(T value) throws StorageException {
		// Encoding failures reach the caller as StorageException, as declared.
		return StorageUtils.serialize(value);
	}
}
