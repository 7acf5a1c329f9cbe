package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of meta data of a partition: one value per class, stored under the class name.
 */
@AIndex(name = IndexSchema.SCHEMA_STORE_NAME)
public class MetaIndex extends IndexBase implements IProjectIndex, IGlobalIndex {

	/** Constructor. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the value stored for the class or null. */
	public <T extends Serializable> T getValue(Class<T> type) throws StorageException {
		// Keyed by the fully qualified class name, so two classes with the same simple name don't
		// clash; a stored value of another type fails in the cast.
		return type.cast(StorageUtils.deserialize(store.getWithString(type.getName())));
	}

	/** Stores the value for the class. */
	public <T extends Serializable> void setValue(T value, Class<T> type) throws StorageException {
		// Replaces any earlier value of the class.
		store.putWithString(type.getName(), StorageUtils.serialize(value));
	}
}
