package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** A factory for type lookup environments. */
public class TypeLookupEnvironmentFactory {

	/**
	 * Maps uniform pathes to type names defined within.
	 */
	private final SetMap<String, String> uniformPathToTypes = new SetMap<>(
			new CaseInsensitiveMap<Set<String>>());

	/**
	 * Index mapping types to uniform paths.
	 */
	private final TypeIndex typeIndex;

	/**
	 * A Mapping from simple method names to the types this method name occurs
	 * (as suffix) in.
	 */
	private final MethodToTypeMappingIndex typeMethodIndex;

	/**
	 * Maps uniform pathes to project modules containing them.
	 */
	private final SetMap<String, ProjectModule> sourceFileToProjectModules = new SetMap<>(
			new CaseInsensitiveMap<Set<ProjectModule>>());

	/**
	 * Maps module names to project modules.
	 */
	private final CaseInsensitiveMap<ProjectModule> projectModulesByName = new CaseInsensitiveMap<>();

	/**
	 * Cache mapping from set of project modules {@link #makeCacheKey} to type
	 * lookup environments.
	 */
	private final Map<String, ITypeLookupEnvironment> lookupEnvironmentCache = new HashMap<>();

	/** Set of stored library types. */
	private final Set<String> allLibraryTypes;

	/** Lookup environment containing all types. */
	private TypeLookupEnvironment allTypesLookupEnvironment = null;

	/** Create factory. */
	public TypeLookupEnvironmentFactory(TypeIndex typeIndex,
			MethodToTypeMappingIndex typeMethodIndex,
			ProjectModuleIndex projectModuleIndex) throws StorageException {
		this.typeIndex = typeIndex;
		this.typeMethodIndex = typeMethodIndex;

		allLibraryTypes = typeIndex.getAllLibraryTypes();

		PairList<String, ProjectModule> projectModules = projectModuleIndex
				.getAllEntries();
		for (int i = 0; i < projectModules.size(); i++) {
			ProjectModule projectModule = projectModules.getSecond(i);

			// A later module with the same name, ignoring case, replaces an earlier one.
			projectModulesByName.put(projectModules.getFirst(i), projectModule);

			for (String sourceFile : projectModule.getSourceFiles()) {
				sourceFileToProjectModules.add(sourceFile, projectModule);
			}
		}

		// getAllFiles leaves out library paths, so library types reach environments only through
		// allLibraryTypes.
		List<String> allFiles = new ArrayList<>(typeIndex.getAllFiles());
		List<List<String>> typeLists = typeIndex.getTypesForFiles(allFiles);
		for (int i = 0; i < allFiles.size(); i++) {
			String uniformPath = allFiles.get(i);
			uniformPathToTypes.addAll(uniformPath, typeLists.get(i));
		}
	}

	/** Returns the {@link ITypeLookupEnvironment} for a given file. */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath,
			ELanguage language) throws StorageException {

		Set<ProjectModule> sourceModules = sourceFileToProjectModules
				.getCollection(uniformPath);
		// Files in no module see every type. This environment is built once and shared, and its
		// case rule comes from the language of the first such call.
		if (sourceModules == null || sourceModules.isEmpty()) {
			if (allTypesLookupEnvironment == null) {
				allTypesLookupEnvironment = new TypeLookupEnvironment(
						typeIndex.getAllTypes(), language == ELanguage.PHP,
						typeMethodIndex);
			}
			return allTypesLookupEnvironment;
		}

		// The key depends only on the module set, not on the language, so the first call's case
		// rule is kept for that set.
		String cacheKey = makeCacheKey(sourceModules);
		if (lookupEnvironmentCache.containsKey(cacheKey)) {
			return lookupEnvironmentCache.get(cacheKey);
		}

		Set<String> visibleTypes = new HashSet<>();
		visibleTypes.addAll(getVisibleTypes(sourceModules));
		// Library types are visible to every module.
		visibleTypes.addAll(allLibraryTypes);

		TypeLookupEnvironment lookupEnvironment = new TypeLookupEnvironment(
				visibleTypes, language == ELanguage.PHP, typeMethodIndex);
		lookupEnvironmentCache.put(cacheKey, lookupEnvironment);

		return lookupEnvironment;
	}

	/**
	 * Calculate set of types visible to the given set of project modules. The
	 * visible types are determined by the types defined in source files of the
	 * referenced and the containing project modules.
	 */
	private Set<String> getVisibleTypes(Set<ProjectModule> sourceModules) {
		// Only direct references are followed. Modules referenced by referenced modules are not
		// included.
		Set<ProjectModule> visibileModules = getReferencedModules(sourceModules);

		Set<String> visibleFiles = new HashSet<>(
				getContainedFiles(sourceModules));
		visibleFiles.addAll(getContainedFiles(visibileModules));
		return getTypesForFiles(visibleFiles);
	}

	/** Returns all files contained in one of the given modules. */
	private static Set<String> getContainedFiles(Set<ProjectModule> modules) {
		Set<String> visibleFiles = new HashSet<>();
		for (ProjectModule module : modules) {
			visibleFiles.addAll(module.getSourceFiles());
		}
		return visibleFiles;
	}

	/** Returns all types defined within some of the given files. */
	private Set<String> getTypesForFiles(Set<String> files) {
		Set<String> visibleTypes = new HashSet<>();
		for (String file : files) {
			// Null for files that have no type entry.
			Set<String> types = uniformPathToTypes.getCollection(file);
			if (types != null) {
				visibleTypes.addAll(types);
			}
		}
		return visibleTypes;
	}

	/** Returns all modules referenced by on of the given source modules. */
	private Set<ProjectModule> getReferencedModules(
			Set<ProjectModule> sourceModules) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (ProjectModule sourceModule : sourceModules) {
			referencedModules.addAll(getReferencedModules(sourceModule));
		}
		return referencedModules;
	}

	/** Returns all modules referenced by the given source module. */
	private Set<ProjectModule> getReferencedModules(ProjectModule module) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (String moduleReference : module.getModuleReferences()) {
			ProjectModule resolvedModule = resolveModuleReference(moduleReference);
			if (resolvedModule != null) {
				referencedModules.add(resolvedModule);
			}
		}
		return referencedModules;
	}

	/**
	 * Resolves references to project modules using a simple heuristic.
	 */
	private ProjectModule resolveModuleReference(String moduleReference) {
		// An exact (case-insensitive) name match wins. Otherwise the first module whose name ends
		// the reference is used, e.g. "lib/Core" resolves to "Core", in map iteration order.
		if (projectModulesByName.containsKey(moduleReference)) {
			return projectModulesByName.get(moduleReference);
		}

		for (String moduleName : projectModulesByName.keySet()) {
			if (StringUtils.endsWithIgnoreCase(moduleReference, moduleName)) {
				return projectModulesByName.get(moduleName);
			}
		}

		return null;
	}

	/** Returns a unique key for a set of {@link ProjectModule}s. */
	private static String makeCacheKey(Collection<ProjectModule> projectModules) {
		// Sorting makes the same module set give the same key whatever order it arrives in.
		return StringUtils.concat(CollectionUtils.sort(projectModules));
	}

}
