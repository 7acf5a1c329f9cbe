package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the raw content of files without (text) language by uniform path.
 */
@AIndex(name = BinaryElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BinaryElementIndex extends ValueIndexBase<byte[]> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "binary-content";

	/** Constructor. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] byteArrayToValue(byte[] valueBytes) {
		// The stored bytes are the value itself. The array is returned without a copy.
		return valueBytes;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(byte[] value) {
		// The value is stored as is, without a copy.
		return value;
	}
}
