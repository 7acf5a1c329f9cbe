package org.solmerio.engine.persistence.index.keyed;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Describes a type of objects kept in a {@link KeyedObjectIndexBase}: their id, their attributes and how they are
 * stored.
 */
public interface IKeyedObjectDescriber<T> {

	/** Returns the id of the object. */
	String getId(T object);

	/** Returns the names of the attributes of the object. */
	List<String> getKeys(T object);

	/** Returns the function reading the attribute (as string; null if not set). */
	Function<T, String> getValueAccessor(String key);

	/** Returns the type of the attribute. */
	EKeyedObjectType getType(String key);

	/** Serializes the object. */
	byte[] serialize(T object) throws StorageException;

	/** Deserializes an object. */
	T deserialize(byte[] value) throws StorageException;
}
