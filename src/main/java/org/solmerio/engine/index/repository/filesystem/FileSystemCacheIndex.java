package org.solmerio.engine.index.repository.filesystem;

import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Persistence index where the cached files are stored.
 */
@AIndex(name = "(dynamic)", options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FileSystemCacheIndex extends
		SerializationBasedValueIndexBase<FileSystemCacheEntry> implements
		IProjectIndexWithDynamicName {

	/** Default index name. */
	public static final String INDEX_NAME = "fs-cache";

	/** Delimiter used within a key. */
	private static final String KEY_DELIMITER = "#-#";

	/** Constructor. */
	public FileSystemCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the cached information with the given entry.
	 *
	 * @throws StorageException
	 *             if storage access fails.
	 */
	public void setValue(String connectionIdentifier, String basePath,
			String relativePathToFile, FileSystemCacheEntry value)
			throws StorageException {
		// Keys have the form connection#-#basePath#-#relativePath, so an entry is only found again
		// with the same three parts.
		setValue(createKey(connectionIdentifier, basePath, relativePathToFile),
				value);
	}

	/**
	 * Returns the cached entry or null if no entry found.
	 *
	 * @throws StorageException
	 *             if storage access fails.
	 */
	public FileSystemCacheEntry getValue(String connectionIdentifier,
			String basePath, String relativePathToFile)
			throws StorageException {
		return getValue(createKey(connectionIdentifier, basePath,
				relativePathToFile));
	}

	/**
	 * Returns all cached entries starting with the given basepath as string.
	 *
	 * @throws StorageException
	 *             if storage access fails.
	 */
	public List<FileSystemCacheEntry> getEntriesForBasepath(
			String connectionIdentifier, String basePath)
			throws StorageException {
		// An empty relative path gives the prefix "connection#-#basePath#-#", which matches every
		// file under that base path for this connection. A base path that starts with the given
		// one also matches, because the comparison is on the string prefix.
		return getEntriesStartingWith(createKey(connectionIdentifier, basePath,
				"")).extractSecondList();
	}

	/**
	 * Removes the cached entry for the given connection identifier, basepath
	 * and path.
	 *
	 * @throws StorageException
	 *             if storage access fails.
	 */
	public void removeValue(String connectionIdentifier, String basePath,
			String relativePathToFile) throws StorageException {
		removeValue(createKey(connectionIdentifier, basePath,
				relativePathToFile));
	}

	/** Returns the key. */
	private static String createKey(String connectionIdentifier,
			String basePath, String relativePathToFile) {
		// The parts are joined without escaping, so a part that itself contains "#-#" can make two
		// different triples produce the same key.
		return connectionIdentifier + KEY_DELIMITER + basePath
				+ KEY_DELIMITER + relativePathToFile;
	}

}
