package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that maps uniform path names to types and vice versa
 */
@AIndex(name = TypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeIndex extends IndexBase implements IProjectIndex {

	/** Prefix for uniform library paths. */
	public static final String LIBRARY_PATH_PREFIX = "#-library-#/";

	/** The index name */
	public static final String INDEX_NAME = "types";

	/**
	 * The key prefix used for the index storing {@link TypeInfo} entries for a
	 * file.
	 */
	private static final String FILE_PREFIX = "file:";

	/**
	 * The key prefix used for the index storing types for a uniform path.
	 */
	private static final String TYPE_PREFIX = "type:";

	/** Creates the index on the given store. */
	public TypeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a list of types for each of the given uniform paths to files. The
	 * result list is ordered the same as {@code uniformPaths}.
	 */
	public List<List<String>> getTypesForFiles(List<String> uniformPaths)
			throws StorageException {

		List<List<String>> result = new ArrayList<>();

		// Keys and results line up by index; a path without an entry yields an empty list, so the
		// result keeps the size and order of uniformPaths.
		for (byte[] bytes : store.getWithStrings(createFileKeys(uniformPaths))) {
			TypeInfo typeInfo = StorageUtils.deserialize(bytes);
			if (typeInfo != null) {
				result.add(new ArrayList<>(typeInfo.getTypeNames()));
			} else {
				result.add(CollectionUtils.emptyList());
			}
		}
		return result;
	}

	/**
	 * Returns a list of files for each of the given types. The result list is
	 * ordered the same as {@code typeNames}.
	 */
	public List<List<String>> getFilesForTypes(Collection<String> typeNames)
			throws StorageException {

		List<List<String>> result = new ArrayList<>();

		for (byte[] value : store.getWithStrings(createTypeKeys(typeNames))) {
			result.add(getFileList(value));
		}

		return result;
	}

	/**
	 * Converts the binary data to a list of files.
	 */
	private static List<String> getFileList(byte[] value)
			throws StorageException {
		if (value != null) {
			List<String> files = new ArrayList<>();
			for (String file : stringListFromBytes(value)) {
				if (!isLibraryInfoPath(file)) {
					files.add(file);
				}
			}
			return files;
		}
		return CollectionUtils.emptyList();
	}

	/** Returns all types for which this index contains data. */
	public Set<String> getAllTypes() throws StorageException {
		return scanKeysWithPrefix(TYPE_PREFIX);
	}

	/** Returns all library types for which this index contains data. */
	public Set<String> getAllLibraryTypes() throws StorageException {
		final Set<String> libraryTypes = new HashSet<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			@SuppressWarnings("synthetic-access")
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				TypeInfo typeInfo = StorageUtils.deserialize(value);
				if (typeInfo != null) {
					libraryTypes.addAll(typeInfo.getTypeNames());
				}
			}
		};
		// Scanning "file:#-library-#/" visits only the file entries of library paths.
		store.scan(FILE_PREFIX + LIBRARY_PATH_PREFIX, callback);
		// The callback cannot throw during the scan, so an exception it caught is rethrown here.
		callback.throwCaughtException();
		return libraryTypes;
	}

	/***
	 * Returns all files for which this index contains data. Lib info paths will
	 * be excluded.
	 */
	public Set<String> getAllFiles() throws StorageException {
		Set<String> result = new HashSet<>();
		for (String file : scanKeysWithPrefix(FILE_PREFIX)) {
			if (!isLibraryInfoPath(file)) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Returns a mapping from types to the first file having this type. Types
	 * that are only found in library info paths are not contained.
	 */
	public Map<String, String> getTypeFileLookupMap() throws StorageException {

		HashMap<String, String> lookupMap = new HashMap<>();

		List<String> typeList = new ArrayList<>(getAllTypes());
		List<List<String>> fileLists = getFilesForTypes(typeList);

		for (int i = 0; i < typeList.size(); i++) {
			List<String> files = fileLists.get(i);
			if (!files.isEmpty()) {
				// Library paths were already dropped by getFileList, so a type found only in
				// library files has an empty list and is skipped.
				lookupMap.put(typeList.get(i), files.get(0));
			}
		}
		return lookupMap;
	}

	/**
	 * Scan keys with a given prefix and return a set of strings identified by
	 * the keys excluding the prefix.
	 */
	private Set<String> scanKeysWithPrefix(String prefix)
			throws StorageException {
		Set<byte[]> keys = new HashSet<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		Set<String> result = new HashSet<>();
		for (byte[] key : keys) {
			// Keys come back with the prefix, e.g. "file:src/A.java" becomes "src/A.java".
			result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key),
					prefix));
		}
		return result;
	}

	/**
	 * Inserts or updates dependency information.
	 * 
	 * @param pathToType
	 *            mapping from uniform paths to types.
	 */
	public void setValues(PairList<String, TypeInfo> pathToType)
			throws StorageException {
		// The old type entries of these files must go first. Otherwise a type a file no longer
		// declares would keep listing it, and the merge below would read those stale paths back
		// in. This must also run before the file entries are overwritten, since it reads the old
		// TypeInfo from them.
		removeInverseMappings(pathToType.extractFirstList());

		PairList<String, byte[]> valuesToSet = new PairList<>();
		ListMap<String, String> typeToPathMappings = new ListMap<>();
		for (int i = 0; i < pathToType.size(); i++) {

			String uniformPath = pathToType.getFirst(i);

			String fileKey = FILE_PREFIX + uniformPath;
			TypeInfo typeInfo = pathToType.getSecond(i);
			valuesToSet.add(fileKey, StorageUtils.serialize(typeInfo));

			for (String type : typeInfo.getTypeNames()) {
				typeToPathMappings.add(type, uniformPath);
			}
		}

		List<String> typeKeysToUpdate = createTypeKeys(typeToPathMappings
				.getKeys());

		// One value per type key in the same order, null where the type has no entry yet. The loop
		// relies on this alignment by index.
		List<byte[]> existingTypes = store.getWithStrings(typeKeysToUpdate);

		for (int i = 0; i < typeKeysToUpdate.size(); i++) {
			// Recovers the bare type name to look up the new paths, e.g. "type:a.B" gives "a.B".
			String typeKey = StringUtils
					.stripPrefix(typeKeysToUpdate.get(i), TYPE_PREFIX);

			// A set, so a path already stored for the type is not listed twice.
			Set<String> paths = new HashSet<>();

			if (existingTypes.get(i) != null) {
				paths.addAll(stringListFromBytes(existingTypes.get(i)));
			}
			paths.addAll(typeToPathMappings.getCollection(typeKey));
			// Type entries are stored sorted, so "first file" in getTypeFileLookupMap is the first
			// in sorted order.
			valuesToSet.add(TYPE_PREFIX + typeKey, sortAndSerialize(paths));
		}

		store.putWithStrings(valuesToSet);
	}

	/**
	 * Sorts a string collection and serializes it to bytes.
	 */
	private static byte[] sortAndSerialize(Set<String> paths)
			throws StorageException {
		return StorageUtils.serialize(new ArrayList<>(CollectionUtils
				.sort(paths)));
	}

	/** Remove file data from this index. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		// Inverse mappings are removed before the file keys, because removeInverseMappings reads
		// those file entries to learn which type entries to rewrite.
		removeInverseMappings(uniformPaths);
		store.removeWithStrings(createFileKeys(uniformPaths));
	}

	/**
	 * Removes the values of types originating from the given files in the type
	 * index.
	 */
	private void removeInverseMappings(List<String> uniformPaths)
			throws StorageException {

		Set<String> types = new HashSet<>();
		for (byte[] value : store.getWithStrings(createFileKeys(uniformPaths))) {
			if (value != null) {
				// Unlike getTypesForFiles, a non-null value is assumed to deserialize to a
				// non-null TypeInfo here.
				types.addAll(StorageUtils.<TypeInfo> deserialize(value)
						.getTypeNames());
			}
		}

		PairList<String, byte[]> valuesToSet = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();

		List<String> typeList = new ArrayList<>(types);
		List<List<String>> filesForTypes = getFilesForTypes(typeList);

		for (int i = 0; i < typeList.size(); i++) {
			Set<String> newFiles = new HashSet<>(filesForTypes.get(i));
			newFiles.removeAll(uniformPaths);

			// A type with no remaining files loses its key entirely rather than keeping an empty
			// list.
			if (newFiles.isEmpty()) {
				keysToRemove.add(TYPE_PREFIX + typeList.get(i));
			} else {
				valuesToSet.add(TYPE_PREFIX + typeList.get(i),
						sortAndSerialize(newFiles));
			}
		}

		store.removeWithStrings(keysToRemove);
		store.putWithStrings(valuesToSet);
	}

	/**
	 * unpacks a list of strings from a compressed byte array
	 */
	private static ArrayList<String> stringListFromBytes(byte[] bytes)
			throws StorageException {
		return StorageUtils.deserialize(bytes);
	}

	/** Create storage keys form given types. */
	private static List<String> createTypeKeys(Collection<String> typeNames) {
		List<String> keys = new ArrayList<>();
		for (String type : typeNames) {
			keys.add(TYPE_PREFIX + type);
		}
		return keys;
	}

	/** Create storage keys for given uniform paths. */
	private static List<String> createFileKeys(List<String> uniformPaths) {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(FILE_PREFIX + uniformPath);
		}
		return keys;
	}

	/**
	 * Extract uniform paths of all files that are modified in the given keys
	 * delta of the type index.
	 */
	public static List<String> getUniformPathsFromDelta(List<String> deltaKeys) {

		List<String> result = new ArrayList<>();
		for (String deltaKey : deltaKeys) {
			// Delta keys are raw storage keys. Only "file:" keys of non-library paths count;
			// "type:" keys are ignored.
			if (deltaKey.startsWith(FILE_PREFIX)
					&& !deltaKey.startsWith(FILE_PREFIX + LIBRARY_PATH_PREFIX)) {
				result.add(StringUtils.stripPrefix(deltaKey, FILE_PREFIX));
			}
		}
		return result;
	}

	/** Checks if the given type delta contains changes to external libraries. */
	public static boolean isExternalLibraryDelta(KeyDelta typeDelta) {
		return containsLibraryPath(typeDelta.getAddedOrChangedKeysAsStrings())
				|| containsLibraryPath(typeDelta.getDeletedKeysAsStrings());
	}

	/**
	 * Returns <code>true</code>, if the given collection contains any key that
	 * starts with the external path prefix.
	 */
	private static boolean containsLibraryPath(Collection<String> keys) {
		for (String key : keys) {
			// Only file keys can match. Type keys start with "type:" and never do.
			if (key.startsWith(FILE_PREFIX + LIBRARY_PATH_PREFIX)) {
				return true;
			}
		}
		return false;
	}

	/** Check if the given uniform path is an library info path. */
	public static boolean isLibraryInfoPath(String uniformPath) {
		// Expects a uniform path without the "file:" key prefix.
		return uniformPath.startsWith(LIBRARY_PATH_PREFIX);
	}

}
