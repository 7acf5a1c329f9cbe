package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.commons.node.SetNode;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This is a more configurable version of the
 * {@link IndexBasedArchitectureFileScope}. It is possible to configure the type
 * of scope to be built and where the dependencies should be stored.
 */
@ASolmeRioProcessor(description = "Scope for performing an architecture "
		+ "assessment based on the DependencyListIndex")
public class IndexBasedArchitectureAssessmentScope extends SolmeRioProcessorBase {

	/** The index storing the file dependencies */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "r-index", description = "The index storing the file dependencies")
	public DependencyListIndex fileDependencyIndex;

	/** The index storing the type dependencies */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "r-index", description = "The index storing the type dependencies")
	public TypeDependencyIndex typeDependencyIndex;

	/** The index storing the types */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index storing the types")
	public TypeIndex typeIndex;

	/** The key to write to */
	@ASolmeRioFieldParameter(parameter = "write", attribute = "key", optional = true, description = "The key to write to")
	public String key = DEFAULT_KEY;

	/** The architecture definition used for the analysis. */
	@ASolmeRioFieldParameter(parameter = "architecture", attribute = "definition", optional = false, description = "The architecture definition used for the analysis.")
	public ArchitectureDefinition architecture;

	/** The default value for the {@link #key} attribute. */
	public static final String DEFAULT_KEY = "dependencies";

	/** {@inheritDoc} */
	@Override
	public ISolmeRioNode process() throws SolmeRioException {
		// The architecture definition decides the shape of the scope: a file-based one gets a
		// container tree of files, otherwise a flat node per type.
		if (architecture.isFileBased()) {
			return buildFileBasedScope(typeIndex, typeDependencyIndex,
					fileDependencyIndex, key);
		}
		return buildTypeBasedScope(typeDependencyIndex, key);
	}

	/**
	 * Build a file based scope for architecture analysis.
	 *
	 * @param typeIndex
	 *            Index storing the files for each type
	 * @param typeDependencyIndex
	 *            Index storing the type dependencies
	 * @param fileDependencyIndex
	 *            Index storing the file dependencies
	 * @param key
	 *            Name of the dependency that should be added to the scope
	 */
	public static IResource buildFileBasedScope(TypeIndex typeIndex,
			TypeDependencyIndex typeDependencyIndex,
			DependencyListIndex fileDependencyIndex, String key)
			throws StorageException {
		// The keys of this list are the uniform paths that become the scope's file elements, so
		// only files with type dependency entries appear in the scope.
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex
				.getAllEntries();
		IResource scope = IndexBasedArchitectureFileScope
				.createFileScope(typeDependencies.extractFirstList());
		// Must run after the scope is built, since the dependencies are attached to the elements
		// found by uniform path in that scope.
		augmentWithDependencies(typeIndex, fileDependencyIndex, scope,
				typeDependencies, key);

		return scope;
	}

	/**
	 * Augment the files in the scope with the dependencies obtained from the
	 * specified index. The dependencies are added as string set under a key
	 * with the given name. In addition to the file dependencies, the method
	 * also adds the locations where a dependency was declared. The locations
	 * are stored as map under a dependency-locations key to the file
	 * elements.
	 *
	 * @param typeIndex
	 *            Index storing the files for each type
	 * @param fileDependencyIndex
	 *            Index storing the file dependencies
	 * @param scope
	 *            The scope
	 * @param typeDependenciesList
	 *            List of type dependencies (and their locations)
	 * @param key
	 *            Name of the dependency that should be added
	 */
	private static void augmentWithDependencies(TypeIndex typeIndex,
                                                DependencyListIndex fileDependencyIndex, IResource scope,
                                                PairList<String, ArrayList<TypeDependencies>> typeDependenciesList,
                                                String key) throws StorageException {
		Map<String, IElement> uniformPathToElement = ResourceTraversalUtils
				.createUniformPathToElementMap(scope, IElement.class);
		List<String> uniformPaths = typeDependenciesList.extractFirstList();
		SetMap<String, String> typeToFilesLookup = getTypeToFilesLookup(typeIndex);

		for (int i = 0; i < uniformPaths.size(); i++) {
			String path = uniformPaths.get(i);
			ArrayList<TypeDependencies> typeDependencies = typeDependenciesList
					.getSecond(i);
			// Every path here was also used to create the scope, so the lookup is expected to find
			// an element for it.
			IElement node = uniformPathToElement.get(path);
			Set<String> fileDependencies = getFileDependencies(
					fileDependencyIndex, path);
			// A file with no entry in the file dependency index gets an empty set, not a missing
			// value.
			node.setValue(key, fileDependencies);

			// A copy is passed so the location lookup only reads the set already stored on the
			// element.
			Map<String, List<TextRegionLocation>> dependencyLocations = getFileDependenciesWithLocations(
					path, typeDependencies, new HashSet<String>(
							fileDependencies), typeToFilesLookup);
			// Only locations inside this file and pointing at one of its file dependencies are
			// kept; for example, a type used at two places, one of them in another file,
			// contributes one location.
			node.setValue("dependency-locations", dependencyLocations);
		}
	}

	/** Gets the file dependencies for the specified path. */
	private static Set<String> getFileDependencies(
			DependencyListIndex fileDependencyIndex, String path)
			throws StorageException {
		Set<String> fileDependencies = new HashSet<String>();
		ArrayList<String> fileDependencyValue = fileDependencyIndex
				.getValue(path);
		if (fileDependencyValue != null) {
			fileDependencies.addAll(fileDependencyValue);
		}
		return fileDependencies;
	}

	/**
	 * Creates a map from the files to the location where a dependency is
	 * declared.
	 *
	 * @param path
	 *            The path
	 * @param typeDependencies
	 *            List of type dependencies (and their locations)
	 * @param fileDependencies
	 *            The file dependencies
	 * @param typeToFilesLookup
	 *            The lookup from types to files
	 * @return The map with the locations
	 */
	private static Map<String, List<TextRegionLocation>> getFileDependenciesWithLocations(
			String path, ArrayList<TypeDependencies> typeDependencies,
			Set<String> fileDependencies, SetMap<String, String> typeToFilesLookup) {
		Map<String, List<TextRegionLocation>> dependencyLocations = new HashMap<String, List<TextRegionLocation>>();

		for (TypeDependencies typeDependency : typeDependencies) {
			Map<String, List<TextRegionLocation>> typeDependencyLocations = typeDependency
					.getDependencyLocations();
			addAsFileDependencyLocations(path, typeToFilesLookup,
					fileDependencies, dependencyLocations,
					typeDependencyLocations);
		}
		return dependencyLocations;
	}

	/**
	 * Adds the locations where a dependency is declared to the map from the
	 * files to these locations.
	 *
	 * @param path
	 *            The path
	 * @param typeToFilesLookup
	 *            The lookup from types to files
	 * @param fileDependencies
	 *            The file dependencies
	 * @param fileDependencyLocations
	 *            The map with the locations
	 * @param typeDependencyLocations
	 *            The map with the locations for the types
	 */
	private static void addAsFileDependencyLocations(String path,
			SetMap<String, String> typeToFilesLookup,
			Set<String> fileDependencies,
			Map<String, List<TextRegionLocation>> fileDependencyLocations,
			Map<String, List<TextRegionLocation>> typeDependencyLocations) {
		// A type dependency is turned into a file dependency by mapping the type to every file
		// that declares it; types unknown to the type index are skipped.
		for (String type : typeDependencyLocations.keySet()) {
			Set<String> files = typeToFilesLookup.getCollection(type);
			if (files == null) {
				continue;
			}
			for (String file : files) {
				// Files that the file dependency index does not list for this path are ignored, so
				// the type index cannot add dependencies of its own.
				if (!fileDependencies.contains(file)) {
					continue;
				}

				// The entry is created even when no location below matches this path, so a file
				// can map to an empty list.
				if (!fileDependencyLocations.containsKey(file)) {
					fileDependencyLocations.put(file,
							new ArrayList<TextRegionLocation>());
				}

				List<TextRegionLocation> locations = typeDependencyLocations
						.get(type);
				addLocations(path, fileDependencyLocations, file, locations);
			}
		}
	}

	/** Adds the locations to the map. */
	private static void addLocations(String path,
			Map<String, List<TextRegionLocation>> fileDependencyLocations,
			String file, List<TextRegionLocation> locations) {
		for (TextRegionLocation location : locations) {
			// Locations from other files are dropped; the comparison is on the exact uniform path
			// string.
			if (path.equals(location.getUniformPath())) {
				fileDependencyLocations.get(file).add(location);
			}
		}
	}

	/** Returns a lookup from types to files. */
	private static SetMap<String, String> getTypeToFilesLookup(TypeIndex typeIndex)
			throws StorageException {
		SetMap<String, String> result = new SetMap<String, String>();
		// Both lists are read by position, so the file lists are expected in the same order as the
		// types passed in.
		List<String> typeList = new ArrayList<String>(
				typeIndex.getAllTypes());
		List<List<String>> fileLists = typeIndex
				.getFilesForTypes(typeList);

		for (int i = 0; i < typeList.size(); i++) {
			List<String> files = fileLists.get(i);
			result.addAll(typeList.get(i), files);
		}
		return result;
	}

	/**
	 * Build a type based scope for architecture analysis.
	 *
	 * @param typeDependencyIndex
	 *            Index storing the type dependencies
	 * @param key
	 *            Name of the dependency that should be added to the scope
	 */
	public static ISolmeRioNode buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex, String key)
			throws StorageException, SolmeRioException {
		SetNode<String> result = new SetNode<String>("<root>");

		PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex
				.getAllEntries();
		for (ArrayList<TypeDependencies> typeDependenciesList : typeDependencies
				.extractSecondList()) {
			// The same type can appear under several keys; its node is then reused, its dependency
			// list grows and its locations are replaced by the last entry seen.
			for (TypeDependencies typeDependency : typeDependenciesList) {
				String type = typeDependency.getType();
				SetNode<String> node = getOrCreateChild(result, type);

				node.setValue("dependency-locations", typeDependency
						.getDependencyLocations());

				NodeUtils.getOrCreateStringList(node, key).addAll(
						typeDependency.getDependencies());
				// Every dependency target gets a node too, so types only used as dependencies
				// still appear as children of the root.
				for (String dependency : typeDependency.getDependencies()) {
					getOrCreateChild(result, dependency);
				}
			}
		}

		return result;

	}

	/**
	 * Gets or creates the child with the given name. If a child with the given
	 * name is created, it is added to the result.
	 *
	 * @param result
	 *            The result node.
	 * @param name
	 *            The name of the child to get and/or create
	 * @return The resulting child
	 */
	private static SetNode<String> getOrCreateChild(SetNode<String> result,
			String name) {
		// Children are matched by name only, which keeps one node per type in the flat scope.
		SetNode<String> node = result.getChild(name);
		if (node == null) {
			node = new SetNode<String>(name);
			result.addChild(node);
		}
		return node;
	}

}
