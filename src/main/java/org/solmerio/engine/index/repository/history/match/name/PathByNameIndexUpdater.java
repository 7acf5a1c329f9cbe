package org.solmerio.engine.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the PathIndex based on the KeyDelta component of the current commit.
 */
@ASolmeRioProcessor(description = "Updates the path index based on content changes.")
public class PathByNameIndexUpdater extends SolmeRioProcessorBase {

	/** Delta which returns the added, changed and deleted content. */
	private KeyDelta contentDelta;

	/** The path index to be updated. */
	@ASolmeRioFieldParameter(parameter = "paths-by-name", attribute = "rw-index", description = "The path index.")
	public PathByNameIndex pathIndex;

	/** Commit to process. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * Key delta which returns the added, deleted and changed paths of the
	 * current commit.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content delta to retrieve added, changed, and delted files.")
	public void setContentDelta(@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {
		// Additions run before deletions, and each call writes its own result to the index, so a
		// path added and deleted in the same delta ends up marked as deleted.
		updateKeys(contentDelta.getAddedOrChangedKeysAsStrings(), false);
		updateKeys(contentDelta.getDeletedKeysAsStrings(), true);
		return null;
	}

	/**
	 * Updates the entry in the path index for each given key.
	 */
	private void updateKeys(List<String> keys, boolean isDeletedKey) throws StorageException {

		/** Contains all requested and updated path entries. */
		Map<String, PathEntry> result = new HashMap<>();
		// Names keep the order and length of keys, so names.get(i) belongs to keys.get(i).
		List<String> names = PathByNameIndex.extractNamesFromPaths(keys);
		Set<String> namesSet = new HashSet<>(names);
		/** Contains all requested path entries. */
		Map<String, PathEntry> namePathEntryMap = createFileToEntryMap(pathIndex.getValues(new ArrayList<String>(namesSet)));

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String name = names.get(i);
			// All keys with the same name share this one fetched entry object, so changes from
			// several keys pile up on the same instance.
			PathEntry pathEntry = namePathEntryMap.get(name);

			if (isDeletedKey) {
				processDeletedKey(result, key, name, pathEntry);
			} else {
				processAddedOrChangedKey(result, key, name, pathEntry);
			}
		}
		// update unique paths
		pathIndex.setValues(new PairList<>(result));
	}

	/**
	 * Build up a map with the filename of the path entry as key and the path
	 * entry as value.
	 */
	private static Map<String, PathEntry> createFileToEntryMap(List<PathEntry> pathEntries) {
		Map<String, PathEntry> result = new HashMap<>();
		for (PathEntry pathEntry : pathEntries) {
			if (pathEntry != null) {
				result.put(pathEntry.getFileName(), pathEntry);
			}
		}
		return result;
	}

	/** Adds a path of a new key to an existing or new path entry. */
	private void processAddedOrChangedKey(Map<String, PathEntry> result, String changedKey, String updatedName,
			PathEntry pathEntry) {
		// When the index has no entry yet, an entry built earlier in this batch for the same name
		// must be reused; otherwise a second new entry would overwrite the first in the result
		// map.
		if (pathEntry == null) {
			PathEntry existingPathEntry = result.get(updatedName);
			if (existingPathEntry != null) {
				existingPathEntry.addPathWithTimestamp(changedKey, commit.getTimestamp());
			} else {
				result.put(updatedName, new PathEntry(changedKey, commit.getTimestamp()));
			}
		} else {
			pathEntry.addPathWithTimestamp(changedKey, commit.getTimestamp());
			result.put(updatedName, pathEntry);
		}
	}

	/** Marks a deleted path in an existing path entry as deleted. */
	private void processDeletedKey(Map<String, PathEntry> result, String deletedKey, String deletedName,
			PathEntry pathEntry) throws AssertionError {
		// A deletion requires that the path was indexed before, so the entry must exist.
		CCSMAssert.isNotNull(pathEntry,
				"Error in updating path index for deletions. No path entry found for: " + deletedName);
		pathEntry.markPathAsDeleted(deletedKey, commit.getTimestamp());
		result.put(deletedName, pathEntry);
	}
}
