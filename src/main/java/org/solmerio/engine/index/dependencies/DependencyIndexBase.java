package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for dependency indexes */
public abstract class DependencyIndexBase extends
		SerializationBasedValueIndexBase<ArrayList<String>> {

	/** Constructor for the DependencyIndexBase */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Update the inverse dependencies based on the provided default
	 * dependencies. This is done by invoking
	 * {@link #invertDependencies(List, List)} on the dependencies. The given
	 * inverse dependency index is updated by this operation.
	 * 
	 * @param inverseDependencyIndex
	 *            Index to update
	 * @param dependencyValues
	 *            Values to invert
	 * 
	 * @throws StorageException
	 *             in case of index access errors.
	 */
	public static void updateInverseDependencies(
			DependencyIndexBase inverseDependencyIndex,
			PairList<String, ArrayList<String>> dependencyValues)
			throws StorageException {
		// Collects only the keys whose stored list actually changes, so all writes go to the index
		// in one setValues call at the end.
		PairList<String, ArrayList<String>> values = new PairList<>();

		// Every source path and every dependee gets an entry, possibly an empty list. So new files
		// without dependents are recorded too.
		Map<String, ArrayList<String>> inverseDependencies = invertDependencies(
				dependencyValues.extractFirstList(),
				dependencyValues.extractSecondList());
		List<String> keys = new ArrayList<>(inverseDependencies.keySet());
		// The returned values line up with keys by position. A null means the key has no stored
		// entry yet.
		List<ArrayList<String>> oldValues = inverseDependencyIndex
				.getValues(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			ArrayList<String> dependencyDelta = inverseDependencies.get(key);
			if (oldValues.get(i) != null) {
				Set<String> newValues = new HashSet<>();
				newValues.addAll(oldValues.get(i));

				// addAll is true only if the delta brought a new path. Otherwise nothing is
				// rewritten, so an empty delta never touches an existing entry.
				if (newValues.addAll(dependencyDelta)) {
					values.add(key,
							new ArrayList<String>(CollectionUtils.sort(newValues)));
				}
			} else {
				// A brand-new key stores the delta as is, sorted in place. Stored lists are kept
				// sorted in both branches.
				Collections.sort(dependencyDelta);
				values.add(key, dependencyDelta);
			}
		}

		inverseDependencyIndex.setValues(values);

	}

	/**
	 * Transforms dependencies to inverse dependencies. The result contains a
	 * map that links every uniform path to the uniform paths that directly
	 * depend on it.
	 * 
	 * @param uniformPaths
	 *            uniform path of the analyzed elements
	 * @param dependencies
	 *            dependencies of the analyzed elements, in the same order as
	 *            the uniform paths
	 * @return a multimap from uniform paths to inverse dependencies
	 */
	public static Map<String, ArrayList<String>> invertDependencies(
			List<String> uniformPaths, List<ArrayList<String>> dependencies) {
		Map<String, ArrayList<String>> result = new HashMap<>();

		// Entries are seeded for all sources and dependees first, so result.get(dependee) below
		// never returns null. Example: A needs [B, C] and B needs [C] gives A:[], B:[A], C:[A, B].
		Set<String> uniformPathsDelta = new HashSet<>(uniformPaths);
		for (ArrayList<String> dependees : dependencies) {
			if (dependees != null) {
				uniformPathsDelta.addAll(dependees);
			}
		}
		for (String uniformPath : uniformPathsDelta) {
			result.put(uniformPath, new ArrayList<String>());
		}

		// Position i of dependencies belongs to position i of uniformPaths. A null list
		// contributes nothing.
		for (int i = 0; i < dependencies.size(); i++) {
			String sourceUniformPath = uniformPaths.get(i);
			ArrayList<String> dependees = dependencies.get(i);
			if (dependees != null) {
				for (String dependee : dependees) {
					result.get(dependee).add(sourceUniformPath);
				}
			}
		}
		return result;
	}

	/**
	 * Remove all inverse dependencies that are contributed by the provided
	 * uniform paths in the default dependency index.
	 * 
	 * @throws StorageException
	 *             in case of index access errors.
	 */
	public static void removeInverseDependencies(
			DependencyIndexBase dependencyIndex,
			DependencyIndexBase inverseDependencyIndex, List<String> uniformPaths)
			throws StorageException {
		PairList<String, ArrayList<String>> values = new PairList<>();

		// This reads the forward dependencies still stored, so it must run before the forward
		// index is overwritten.
		List<ArrayList<String>> dependencies = dependencyIndex
				.getValues(uniformPaths);
		Map<String, ArrayList<String>> toRemove = DependencyIndexBase
				.invertDependencies(uniformPaths, dependencies);
		List<String> toRemoveKeys = new ArrayList<>(toRemove.keySet());
		List<ArrayList<String>> inverseValues = inverseDependencyIndex
				.getValues(toRemoveKeys);
		for (int i = 0; i < toRemoveKeys.size(); i++) {
			if (inverseValues.get(i) != null) {
				String key = toRemoveKeys.get(i);
				Set<String> oldValues = new HashSet<>(inverseValues.get(i));
				// Only entries that lost a path are rewritten. An entry emptied this way is stored
				// as an empty list, not removed.
				if (oldValues.removeAll(toRemove.get(key))) {
					values.add(key,
							new ArrayList<String>(CollectionUtils.sort(oldValues)));
				}
			}
		}
		inverseDependencyIndex.setValues(values);
	}
}
