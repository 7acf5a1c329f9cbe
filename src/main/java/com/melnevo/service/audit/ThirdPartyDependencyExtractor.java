package com.melnevo.service.audit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Accesses the dependency and content indexes and offers methods to retrieve 3rd party dependencies. */
public class ThirdPartyDependencyExtractor {

	/** String which represents the targets shown in the treemap. */
	private String dependencySearchString;

	/** Index of all dependencies per file. */
	private DependencyListIndex dependencyIndex;

	/** Index of all inverted dependencies. */
	private DependencyListIndex dependencyIndexInverse;

	/** Depth of package structure which should be shown in the treemap. */
	private int packageDepth;

	/** Set of all internal targets. */
	private Set<String> contentIndexKeys;

	/** Constructor which sets the most important fields and opens the indexes. */
	public ThirdPartyDependencyExtractor(SchemaAwareStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption, String dependencySearchString, int packageDepth)
			throws StorageException {
		dependencyIndex = storageSystem.openProjectIndex(DependencyListIndex.class, "dependencies",
				historyAccessOption);
		dependencyIndexInverse = storageSystem.openProjectIndex(DependencyListIndex.class, "inverse-dependencies",
				historyAccessOption);
		TokenElementIndex contentIndex = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);
		// Copied into a HashSet so the per-dependency internal check in get3rdPartyDependencies is
		// a constant-time lookup.
		contentIndexKeys = new HashSet<>(contentIndex.getAllKeys());
		this.dependencySearchString = dependencySearchString;
		this.packageDepth = packageDepth;
	}

	/** Returns a set of all 3rd party dependencies in project. */
	public Set<String> retrieveAllDependencies() throws StorageException {
		List<String> dependencyList = dependencyIndexInverse.getAllKeys();
		return new HashSet<>(cropPackageDepth(filter(get3rdPartyDependencies(dependencyList))));
	}

	/** Returns a set of all 3rd party dependencies of the given uniform path. */
	public Set<String> retrieveDependencies(String uniformPath) throws StorageException {
		// A path absent from the dependency index has no dependencies and yields an empty set
		// rather than null.
		List<String> fileDependencies = dependencyIndex.getValue(uniformPath);
		if (fileDependencies == null) {
			return new HashSet<>();
		}
		return cropPackageDepth(filter(get3rdPartyDependencies(fileDependencies)));
	}

	/**
	 * Crops all dependencies to the given package depth, which are shown in the treemap. If depth is -1, all
	 * dependencies will be shown.
	 */
	private Set<String> cropPackageDepth(Set<String> dependencies) {
		// -1 means no cropping; 0 drops every dependency; any positive depth keeps that many
		// leading segments.
		if (packageDepth == -1) {
			return dependencies;
		}
		Set<String> result = new HashSet<>();
		if (packageDepth == 0) {
			return result;
		}
		return new HashSet<>(CollectionUtils.map(dependencies, dependency -> cropPackageDepth(dependency)));
	}

	/** Crops the given dependency to the defined package depth. */
	private String cropPackageDepth(String dependency) {
		// For depth 2, "org.apache.commons.Foo" is cut at the second dot to "org.apache"; a name
		// with fewer dots stays whole.
		int position = StringUtils.ordinalIndexOf(dependency, ".", packageDepth);
		if (position == -1) {
			return dependency;
		}
		return dependency.substring(0, position);
	}

	/**
	 * Filters the set of given dependencies by checking whether it starts with the selected dependency which should be
	 * shown in the treemap.
	 */
	private Set<String> filter(Set<String> dependencies) {
		// Null disables filtering; an empty search string also keeps everything, since every
		// string starts with "".
		if (dependencySearchString == null) {
			return dependencies;
		}
		return new HashSet<>(CollectionUtils.filter(dependencies, d -> d.startsWith(dependencySearchString)));
	}

	/** Checks for each dependency whether it is internal or external by checking the content index. */
	private Set<String> get3rdPartyDependencies(List<String> dependencies) {
		Set<String> result = new HashSet<>();
		for (String dependency : dependencies) {
			// A target counts as third party when the content index has no entry for it, i.e. it
			// is not a project file.
			if (!contentIndexKeys.contains(dependency)) {
				// The last dot-separated part is removed, so "a.b.C" is reported as "a.b"; several
				// targets can collapse into one entry.
				result.add(org.solmerio.lib.commons.string.StringUtils.removeLastPart(dependency, '.'));
			}
		}

		return result;
	}

}
