package org.solmerio.engine.index.dependencies;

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
 * Keys are {@value #METHOD_PREFIX} plus method name (value: set of type names) and {@value #PATH_PREFIX} plus uniform
 * path (value: {@link SetMap} from type name to method names).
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

	/** Returns the types defining a method of the given name (empty if none). */
	public Set<String> getTypesForMethod(String methodName) throws StorageException {
		HashSet<String> types = StorageUtils.deserialize(store.getWithString(METHOD_PREFIX + methodName));
		if (types == null) {
			return new HashSet<>();
		}
		return types;
	}

	/** Returns for each of the files its types with their methods (an empty map for unknown files). */
	public Map<String, SetMap<String, String>> getPathToTypeMethodMap(List<String> uniformPaths)
			throws StorageException {
		Map<String, SetMap<String, String>> result = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			SetMap<String, String> typeMethods = StorageUtils.deserialize(store.getWithString(PATH_PREFIX + uniformPath));
			if (typeMethods == null) {
				typeMethods = new SetMap<>();
			}
			result.put(uniformPath, typeMethods);
		}
		return result;
	}
}
