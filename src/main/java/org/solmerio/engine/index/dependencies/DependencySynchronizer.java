package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Processor for synchronizing the dependency index */
@ASolmeRioProcessor(description = "Processor for synchronizing the dependency index")
public class DependencySynchronizer extends SolmeRioProcessorBase {

	/** The token element index holding the source files */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index holding the source files")
	public TokenElementIndex contentIndex;

	/** The type index with information on the type names */
	private TypeIndex typeIndex;

	/** The index holding the method to type mapping. */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "r-index", description = "The index holding the method to type mapping.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** The type delta. */
	private KeyDelta typeDelta;

	/** The dependency index to write to. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "rw-index", description = "The dependency index to write to.")
	public DependencyListIndex dependencyIndex;

	/** The inverse dependency index to write the to */
	@ASolmeRioFieldParameter(parameter = "inverse-dependencies", attribute = "rw-index", description = "The inverse dependency index to write the to")
	public DependencyListIndex inverseDependencyIndex;

	/** The type dependency index to write to. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "rw-index", description = "The type dependency index to write to.")
	public TypeDependencyIndex typeDependencyIndex;

	/** The index holding the project modules */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "r-index", description = "The index holding the project modules")
	public ProjectModuleIndex projectModuleIndex;

	/** Wether to include third-party dependencies */
	@ASolmeRioFieldParameter(parameter = "third-party-dependencies", optional = true, attribute = "include", description = "Wether to include third-party dependencies")
	public boolean includeThirdPartyDependencies;

	/** Set the type index and the type delta. */
	@ASolmeRioParameter(name = "types", minOccurrences = 1, maxOccurrences = 1, description = "The type index with information on the type names")
	public void setTypeIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") TypeIndex typeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta typeDelta) {
		// The index and its delta come from the same single "types" parameter and are always set
		// together.
		this.typeIndex = typeIndex;
		this.typeDelta = typeDelta;
	}


	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedPaths = TypeIndex.getUniformPathsFromDelta(typeDelta
				.getDeletedKeysAsStrings());
		List<String> modifiedPaths = TypeIndex.getUniformPathsFromDelta(typeDelta
				.getAddedOrChangedKeysAsStrings());

		// This runs before any write, because it reads the inverse index for deleted paths, and
		// that index is changed below.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths,
				modifiedPaths);

		// these pair lists will collect the new dependencies
		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		collectDependencies(pathsToUpdate, fileDependencies,
				typeDependencies);

		// remove inverse dependencies from deleted, modified and recomputed files
		Set<String> modifiedOrDeletedPaths = new HashSet<>(modifiedPaths);
		modifiedOrDeletedPaths.addAll(deletedPaths);
		modifiedOrDeletedPaths.addAll(pathsToUpdate);
		// Must precede dependencyIndex.setValues, because the removal looks up each path's old
		// forward dependencies to know which inverse entries they contributed.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex,
				inverseDependencyIndex, new ArrayList<>(modifiedOrDeletedPaths));

		// Deleted paths lose their entries in all three indexes. The inverse entry keyed by a
		// deleted path would otherwise keep listing its former dependents.
		dependencyIndex.removeValues(deletedPaths);
		inverseDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.removeValues(deletedPaths);
		
		typeDependencyIndex.setValues(typeDependencies);
		dependencyIndex.setValues(fileDependencies);

		// Runs after old contributions were removed, so new inverse entries are merged into
		// cleaned lists.
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex,
				fileDependencies);
		return null;
	}

	/** Computes the files for which the dependencies need to be updated. */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths)
			throws StorageException {
		Set<String> pathsToUpdate;
		// A changed external library can alter how any type resolves, so every file is recomputed.
		if (TypeIndex.isExternalLibraryDelta(typeDelta)) {
			// we must update all dependencies, because the external libraries
			// have changed
			pathsToUpdate = new HashSet<>(
					typeIndex.getAllFiles());
		} else {
			// We only need to update the files that have modified and files
			// that have inverse dependencies to a deleted file because those
			// will otherwise contain invalid dependencies. Further, we do not
			// need to update deleted files.
			pathsToUpdate = new HashSet<>(modifiedPaths);
			pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
			// Applied last so that a deleted file depending on another deleted file is not
			// recomputed.
			pathsToUpdate.removeAll(deletedPaths);
		}
		return pathsToUpdate;
	}

	/**
	 * Collect dependencies for the given uniform paths and store them in the
	 * given pair lists. We need separate pair lists for the dependencies at
	 * different granularities.
	 * 
	 * @param fileDependencies
	 *            collects the file dependencies
	 * @param typeDependencies
	 *            collects the type dependencies
	 */
	private void collectDependencies(Collection<String> paths,
			PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> typeDependencies)
			throws StorageException, SolmeRioException {

		// One factory is shared by all elements of this run.
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(
				typeIndex, methodToTypeMappingIndex, projectModuleIndex);

		List<TokenElementInfo> elements = contentIndex.getValues(new ArrayList<>(
				paths));

		for (TokenElementInfo element : elements) {
			// Paths with no value in the content index yield null and get no new dependencies.
			if (element == null) {
				continue;
			}
			// A file whose dependencies cannot be extracted (e.g. malformed code) is logged and stored
			// with no dependencies.
			try {
				collectDependencies(element, fileDependencies, typeDependencies,
						lookupFactory);
			} catch (RuntimeException e) {
				getLogger().warn("No dependencies extracted from " + element.getUniformPath() + ": " + e.getMessage(), e);
				typeDependencies.add(element.getUniformPath(), new ArrayList<TypeDependencies>());
				fileDependencies.add(element.getUniformPath(), new ArrayList<String>());
			}
		}
	}

	/**
	 * Extracts dependencies for the given element.
	 */
	private void collectDependencies(
			TokenElementInfo element,
			PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> typeDependencies,
			TypeLookupEnvironmentFactory lookupFactory) throws StorageException,
			SolmeRioException {

		String path = element.getUniformPath();
		ELanguage language = element.getLanguage();
		IDependencyExtractor extractor = DependencyAnalysisFactory
				.createDependencyExtractor(language, path);
		ITypeLookupEnvironment lookupEnvironment = lookupFactory
				.getLookupEnvironment(path, language);

		List<TypeDependencies> dependencies = extractor.extractDependencies(
				element, lookupEnvironment, includeThirdPartyDependencies,
				getLogger());
		// A null result adds no entry for this path to either list, so neither index is written
		// for it. An empty list, by contrast, stores empty entries.
		if (dependencies == null) {
			return;
		}

		ArrayList<String> files = getFileDependencies(element, dependencies);

		// copy the list to decouple it from the extractor's result
		typeDependencies.add(path,
				new ArrayList<TypeDependencies>(dependencies));

		fileDependencies
				.add(path, files);
	}

	/** Maps type dependencies to the corresponding file dependencies */
	private ArrayList<String> getFileDependencies(
			TokenElementInfo tokenElementInfo,
			List<TypeDependencies> dependencies) throws StorageException {
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(tokenElementInfo.getLanguage());

		Set<String> result = new HashSet<>();

		// Types are flattened so the files for all of them are fetched in one call. files.get(i)
		// belongs to dependencyList.get(i).
		List<String> dependencyList = new ArrayList<>();
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}
		List<List<String>> files = typeIndex
				.getFilesForTypes(dependencyList);

		for (int i = 0; i < dependencyList.size(); ++i) {
			List<String> uniformPaths = files.get(i);
			if ((uniformPaths != null) && !uniformPaths.isEmpty()) {
				Set<String> paths = new HashSet<>(uniformPaths);
				// Drops the element's own file so it is never recorded as depending on itself. The
				// strategy may then receive an empty set.
				paths.remove(tokenElementInfo.getUniformPath());
				result.addAll(typeDependencyMappingStrategy
						.filterDependencies(tokenElementInfo, paths));
			} else if (includeThirdPartyDependencies) {
				// An unresolved type is stored by its type name, not a path, and only when
				// third-party dependencies are included.
				result.add(dependencyList.get(i));
			}
		}
		// Sorted so stored lists are deterministic, matching the sorting in DependencyIndexBase.
		return new ArrayList<String>(CollectionUtils.sort(result));
	}


	/** Returns the inverse dependencies for the given paths. */
	private List<String> getInverseDependencies(List<String> uniformPaths)
			throws StorageException {
		ArrayList<String> result = new ArrayList<>();
		// Null for paths without an inverse entry. The result may hold duplicates, which the
		// caller's set absorbs.
		for (ArrayList<String> value : inverseDependencyIndex.getValues(uniformPaths)) {
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
