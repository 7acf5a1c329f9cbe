package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Project index mapping method names to the types defining them, and files to their types with the methods of each.
 * Keys are {@value #METHOD_PREFIX} plus method name, a zero character and the uniform path (value: set of the types
 * the file defines the method for) and {@value #PATH_PREFIX} plus uniform path (value: {@link SetMap} from type name
 * to method names).
 */
@AIndex(name = MethodToTypeMappingIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MethodToTypeMappingIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "method-to-type-map";

	/** Key prefix of the method entries. */
	private static final String METHOD_PREFIX = "m:";

	/** Key prefix of the file entries. */
	private static final String PATH_PREFIX = "p:";

	/** Constructor. */
	public MethodToTypeMappingIndex(IStore store) {
		super(store);
	}

	/** Separates method name and uniform path in the method keys. */
	private static final char SEPARATOR = '\0';

	/** Returns the types defining a method of the given name (empty if none). */
	public Set<String> getTypesForMethod(String methodName) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The trailing separator keeps a scan for "get" from also matching keys of "getName". For
		// example, "m:get\0a/B.java" matches, while "m:getName\0a/B.java" does not.
		store.scan(METHOD_PREFIX + methodName + SEPARATOR, (key, value) -> values.add(value));
		Set<String> types = new HashSet<>();
		for (byte[] value : values) {
			// This is the union over all files, so a type defined in several files appears once.
			// With no matching key the result is empty.
			types.addAll(StorageUtils.<HashSet<String>> deserialize(value));
		}
		return types;
	}

	/** Replaces the types and methods of the file (an empty map removes it). */
	public void setTypeMethods(String uniformPath, SetMap<String, String> typeMethods) throws StorageException {
		// Removal must come first and precede the put below. It reads the old file entry to find
		// the method keys the file wrote before. Without it, methods dropped from the file would
		// keep stale keys.
		removeFiles(Collections.singletonList(uniformPath));
		// For an empty map, the file ends up with no keys at all, and later lookups of it return
		// an empty map.
		if (typeMethods.getKeys().isEmpty()) {
			return;
		}
		// This inverts the map so there is one key per method and file. Example: {A: [f, g], B:
		// [f]} gives "f" with {A, B} and "g" with {A}.
		SetMap<String, String> methodTypes = new SetMap<>();
		for (String type : typeMethods.getKeys()) {
			for (String method : typeMethods.getCollection(type)) {
				methodTypes.add(method, type);
			}
		}
		for (String method : methodTypes.getKeys()) {
			store.putWithString(METHOD_PREFIX + method + SEPARATOR + uniformPath,
					StorageUtils.serialize(new HashSet<>(methodTypes.getCollection(method))));
		}
		store.putWithString(PATH_PREFIX + uniformPath, StorageUtils.serialize(typeMethods));
	}

	/** Removes the types and methods of the files. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		for (Map.Entry<String, SetMap<String, String>> entry : getPathToTypeMethodMap(uniformPaths).entrySet()) {
			for (String type : entry.getValue().getKeys()) {
				for (String method : entry.getValue().getCollection(type)) {
					// Method keys are rebuilt from the stored file entry. This only works while
					// that entry matches the method keys written with it.
					store.removeWithString(METHOD_PREFIX + method + SEPARATOR + entry.getKey());
				}
			}
			store.removeWithString(PATH_PREFIX + entry.getKey());
		}
	}

	/** Returns for each of the files its types with their methods (an empty map for unknown files). */
	public Map<String, SetMap<String, String>> getPathToTypeMethodMap(List<String> uniformPaths)
			throws StorageException {
		Map<String, SetMap<String, String>> result = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			SetMap<String, String> typeMethods = StorageUtils.deserialize(store.getWithString(PATH_PREFIX + uniformPath));
			if (typeMethods == null) {
				// An unknown file yields an empty map. removeFiles then removes only its file key
				// and no method keys.
				typeMethods = new SetMap<>();
			}
			result.put(uniformPath, typeMethods);
		}
		return result;
	}
}
