package com.melnevo.index.analysis;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.MethodToTypeMappingIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/** Magik specific findings analysis. */
@ASolmeRioProcessor(description = "Magik specific findings analysis.")
public class MagikFindingAnalysis extends ContentIndexInputProcessorBase {

	/**
	 * Findings of this analysis live in their own partition, so replacing them never touches
	 * findings written by other analyses.
	 */
	private static final String FINDINGS_INDEX_PARTITION = "magik-findings";

	/** The category of the Magik findings. */
	public static final String FINDINGS_CATEGORY = "magik";

	/** Group for methods defined for a type that is declared in another file. */
	public static final String GROUP_METHOD_FOR_TYPE_IN_OTHER_FILE = "method-for-type-in-other-file";

	/** Group for methods defined for a type that is declared nowhere in the code base. */
	public static final String GROUP_METHOD_FOR_UNDEFINED_TYPE = "method-for-undefined-type";

	/** Group for types declared in multiple files. */
	public static final String GROUP_DUPLICATE_TYPE = "duplicate-type";

	/** Group for methods defined in multiple files. */
	public static final String GROUP_DUPLICATE_METHOD = "duplicate-method";

	/** Group for files declaring more than one type. */
	public static final String GROUP_MULTIPLE_TYPES = "multiple-types";

	/** Findings schema index */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Findings index */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** Type index */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index to get type information from.")
	public TypeIndex typeIndex;

	/** Method to type mapping index */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "r-index", description = "The index to get method/type information from.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** Defines which files are excluded from checking methods for undefined types. */
	@ASolmeRioParameterObject(namePrefix = "method-for-undefined-type", descriptionPrefix = "Method for undefined type: ")
	public FindingExclusionFilter methodForUndefinedTypeFilter = new FindingExclusionFilter();

	/** Defines which files are excluded from checking methods for types defined in other files. */
	@ASolmeRioParameterObject(namePrefix = "method-for-type-in-other-file", descriptionPrefix = "Method for type in other file: ")
	public FindingExclusionFilter methodTypeInOtherFilter = new FindingExclusionFilter();

	/** Defines which files are excluded from checking duplicate methods. */
	@ASolmeRioParameterObject(namePrefix = "duplicate-method", descriptionPrefix = "Duplicate method: ")
	public FindingExclusionFilter duplicateMethodFilter = new FindingExclusionFilter();

	private final SetMap<String, String> pathToTypes = new SetMap<>();
	private final SetMap<String, String> typeToPaths = new SetMap<>();

	private Map<String, SetMap<String, String>> pathToTypeMethodMap;
	private final SetMap<String, String> typeToPathsWithMethods = new SetMap<>();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// we only run when we encounter Magik files that have changed or been deleted
		List<String> removedMagikPaths = filterMagikPaths(contentDelta.getDeletedKeysAsStrings());
		// Runs only when a Magik file was added, changed or deleted; otherwise the stored findings
		// are still current and the whole analysis is skipped.
		if (removedMagikPaths.isEmpty() && filterMagikPaths(contentDelta.getAddedOrChangedKeysAsStrings()).isEmpty()) {
			// when there have been no changes, we can skip the analysis
			return null;
		}

		// All Magik files are analyzed again, not only the changed ones, because duplicate and
		// cross-file checks depend on every file.
		List<String> magikPaths = filterMagikPaths(contentIndex.getAllKeys());

		preloadTypeData(magikPaths);

		Map<String, ArrayList<IndexFinding>> findingsByElement = new HashMap<>();
		for (String uniformPath : magikPaths) {
			findingsByElement.put(uniformPath, analyzeElement(uniformPath));
		}
		performGlobalTypeAnalysis(findingsByElement);
		performGlobalMethodAnalysis(findingsByElement);

		// Deleted paths have no entry in the new map, so their old findings have to be removed
		// explicitly or they would remain.
		findingsIndex.removeFindings(FINDINGS_INDEX_PARTITION, removedMagikPaths);
		findingsIndex.setFindings(FINDINGS_INDEX_PARTITION, new PairList<>(findingsByElement),
				schemaIndex.getFindingsSchema());

		return null;
	}

	/** Populates the internal mappings of paths to types. */
	private void preloadTypeData(List<String> magikPaths) throws StorageException {
		// The returned list is parallel to magikPaths; entry i holds the types of path i, or null
		// when the file declares none.
		List<List<String>> allTypeNames = typeIndex.getTypesForFiles(magikPaths);
		for (int i = 0; i < magikPaths.size(); i++) {
			if (allTypeNames.get(i) == null) {
				continue;
			}

			pathToTypes.addAll(magikPaths.get(i), allTypeNames.get(i));
			for (String typeName : allTypeNames.get(i)) {
				typeToPaths.add(typeName, magikPaths.get(i));
			}
		}

		// Every Magik path is assumed to have an entry here; analyzeElement reads it without a
		// null check.
		pathToTypeMethodMap = methodToTypeMappingIndex.getPathToTypeMethodMap(magikPaths);
		for (Map.Entry<String, SetMap<String, String>> pathWithTypeMethodMap : pathToTypeMethodMap.entrySet()) {
			String path = pathWithTypeMethodMap.getKey();
			for (String typeName : pathWithTypeMethodMap.getValue().getKeys()) {
				typeToPathsWithMethods.add(typeName, path);
			}
		}
	}

	/** Analyzes the element with the given uniform path. */
	private ArrayList<IndexFinding> analyzeElement(String uniformPath) {
		ArrayList<IndexFinding> findings = new ArrayList<>();

		// Files without declared types have no entry in the set map, so an empty set stands in.
		Set<String> allDeclaredTypes = Optional.ofNullable(pathToTypes.getCollection(uniformPath))
				.orElseGet(Collections::emptySet);

		checkRegularTypes(uniformPath, findings, allDeclaredTypes);

		Set<String> typesWithMethod = pathToTypeMethodMap.get(uniformPath).getKeys();
		// Types that get methods in this file but are not declared in it; for example methods for
		// types A and B with only A declared leaves B.
		Set<String> missingTypeNames = CollectionUtils.differenceSet(typesWithMethod, allDeclaredTypes);

		for (String typeWithMissingMethods : missingTypeNames) {
			// Declared in some other file, since types of this file were already removed from the
			// candidates.
			if (typeToPaths.containsCollection(typeWithMissingMethods)) {
				// Type declared in another file

				if (!methodTypeInOtherFilter.isPathExcluded(uniformPath)) {
					findings.add(createFinding(GROUP_METHOD_FOR_TYPE_IN_OTHER_FILE,
							"File defines methods for type " + typeWithMissingMethods
									+ ", which is actually defined in other file",
							uniformPath, typeToPaths.getCollection(typeWithMissingMethods)));
				}
			} else {
				// Type not declared anywhere
				if (!methodForUndefinedTypeFilter.isPathExcluded(uniformPath)) {
					findings.add(createFinding(GROUP_METHOD_FOR_UNDEFINED_TYPE,
							"File defines methods for type " + typeWithMissingMethods
									+ ", which was not defined in the code base. Possible modification of a system library.",
							uniformPath, Collections.emptyList()));
				}
			}
		}

		return findings;
	}

	/** Checks for multiple type declarations. */
	private static void checkRegularTypes(String uniformPath, ArrayList<IndexFinding> findings,
			Set<String> allDeclaredTypes) {
		// Names prefixed with "proc:" are procedures and do not count as types, so a file with one
		// type and any number of procedures gets no finding.
		List<String> foundTypes = CollectionUtils.filter(allDeclaredTypes, MagikFindingAnalysis::isRegularType);
		if (foundTypes.size() > 1) {
			findings.add(createFinding(GROUP_MULTIPLE_TYPES, "File declares more than one type: " + foundTypes,
					uniformPath, Collections.emptyList()));
		}
	}

	/** Returns true for non-procedure types. */
	private static boolean isRegularType(String typeName) {
		return !typeName.startsWith("proc:");
	}

	/** Checks for types defined in multiple places and reports findings in that case. */
	private void performGlobalTypeAnalysis(Map<String, ArrayList<IndexFinding>> findingsByElement) {
		for (String typeWithMultipleDefinitions : typeToPaths.getKeys()) {
			// Procedures are left out here as well, so a procedure defined in several files yields
			// no duplicate-type finding.
			if (typeWithMultipleDefinitions.startsWith("proc:")) {
				continue;
			}

			Set<String> uniformPathsWithType = typeToPaths.getCollection(typeWithMultipleDefinitions);
			// A type declared in a single file is not a duplicate.
			if (uniformPathsWithType.size() <= 1) {
				continue;
			}

			for (String elementUniformPath : uniformPathsWithType) {
				// Each file's finding points to the other files with the same type, never to
				// itself.
				Set<String> siblings = CollectionUtils.differenceSet(uniformPathsWithType,
						Collections.singleton(elementUniformPath));
				String message = "Type " + typeWithMultipleDefinitions
						+ " defined here is also defined in other files";
				// Every path here came from magikPaths, so the map already has a list for it.
				findingsByElement.get(elementUniformPath)
						.add(createFinding(GROUP_DUPLICATE_TYPE, message, elementUniformPath, siblings));
			}

		}
	}

	/** Checks for methods defined in multiple places and reports findings in that case. */
	private void performGlobalMethodAnalysis(Map<String, ArrayList<IndexFinding>> findingsByElement) {
		SetMap<String, String> methodNameToUniformPaths = new SetMap<>();
		for (Map.Entry<String, SetMap<String, String>> entry : pathToTypeMethodMap.entrySet()) {
			String uniformPath = entry.getKey();
			SetMap<String, String> typeToMethods = entry.getValue();
			for (String type : typeToMethods.getKeys()) {
				for (String method : typeToMethods.getCollection(type)) {
					// Methods are keyed by type and name together, so equal method names on
					// different types are not duplicates.
					methodNameToUniformPaths.add(type + "." + method, uniformPath);
				}
			}
		}
		for (String methodName : methodNameToUniformPaths.getKeys()) {
			Set<String> paths = methodNameToUniformPaths.getCollection(methodName);
			// Excluded files are dropped before counting, so a method defined in one included and
			// one excluded file gives no finding.
			paths.removeIf(path -> duplicateMethodFilter.isPathExcluded(path));
			if (paths.size() > 1) {
				for (String elementUniformPath : paths) {
					String message = "Method " + methodName + " defined here is also defined in other files";
					Set<String> siblings = CollectionUtils.differenceSet(paths,
							Collections.singleton(elementUniformPath));
					findingsByElement.get(elementUniformPath)
							.add(createFinding(GROUP_DUPLICATE_METHOD, message, elementUniformPath, siblings));
				}
			}
		}
	}

	/**
	 * Creates a new Index Finding inside the given element with the given group, message and siblings.
	 */
	private static IndexFinding createFinding(String groupName, String message, String uniformPath,
			Collection<String> siblingDeterminingNonTokens) {
		IndexFinding finding = new IndexFinding(groupName, FINDINGS_CATEGORY, message,
				new ElementLocation(uniformPath, uniformPath));
		// Siblings are sorted so the finding has the same sibling order on every run.
		for (String siblingPath : CollectionUtils.sort(siblingDeterminingNonTokens)) {
			finding.addSiblingLocation(new ElementLocation(siblingPath, siblingPath));
		}
		return finding;
	}

	/** Returns the Magik paths among the given uniform paths. */
	static List<String> filterMagikPaths(List<String> magikPaths) {
		// The language is decided by file path alone.
		return CollectionUtils.filter(magikPaths, (elements) -> ELanguage.fromPath(elements) == ELanguage.MAGIK);
	}
}
