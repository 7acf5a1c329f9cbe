package org.solmerio.lib.commons.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * All entities of a parsed Java serialization stream, addressed by handle, plus the stream's top-level contents
 * (the root entities). Object references in entities are stored as handles of this pool, 0 meaning null.
 */
public class SerializedEntityPool {

	/** The entities by handle, in order of creation. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/**
	 * The top-level contents of the stream: {@link SerializedEntityBase}s, null for a null reference, or byte[] for
	 * primitive block data.
	 */
	private final List<Object> rootEntities = new ArrayList<>();

	/** Registers the entity and returns its new handle. */
	/* package */ int register(SerializedEntityBase entity) {
		// Handles run 1, 2, 3 in registration order and entities are never removed, so 0 is never
		// a handle and getEntity(0, ...) returns null.
		int handle = entities.size() + 1;
		entities.put(handle, entity);
		return handle;
	}

	/** Returns the top-level contents of the stream (modifiable; see {@link #rootEntities}). */
	public List<Object> getRootEntities() {
		return rootEntities;
	}

	/** Returns all entities of the given type. */
	public <T extends SerializedEntityBase> List<T> getEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : entities.values()) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns the entity with the handle or null if there is none of the given type. */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> type) {
		SerializedEntityBase entity = entities.get(handle);
		// isInstance is false for null, so an unknown handle and a wrong type both yield null.
		if (type.isInstance(entity)) {
			return type.cast(entity);
		}
		return null;
	}

	/** Returns the first class with the given fully qualified name or null if there is none. */
	public SerializedClass findClass(String name) {
		// Classes are searched in creation order, so with duplicate names the earliest wins; proxy
		// classes have a null name and never match.
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			if (name.equals(serializedClass.getName())) {
				return serializedClass;
			}
		}
		return null;
	}
}
