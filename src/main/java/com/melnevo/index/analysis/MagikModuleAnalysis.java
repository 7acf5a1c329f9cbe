/*
 * Reports Magik module findings: Magik files and load lists that lack an entry in the load list
 * responsible for them, module definitions that declare the same type, and modules that no module
 * definition depends on. process first gathers the module.def paths and parses every load_list.txt
 * into a set of entries, because the per-element checks and isModule read these two fields.
 * Findings are gathered per element in one map, with one list per Magik file, load list and module
 * definition. Then the whole partition is removed and written again.
 */
package com.melnevo.index.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Magik module specific findings analysis. */
@ASolmeRioProcessor(description = "Magik module specific findings analysis.")
public class MagikModuleAnalysis extends ContentIndexInputProcessorBase {

	/**
	 * Element name of module definition files; a directory that holds a file with this name counts
	 * as a module.
	 */
	private static final String MODULE_DEF_NAME = "module.def";

	/**
	 * Element name of load lists; the entries of a directory's load list name the files and
	 * subdirectories to load.
	 */
	private static final String LOAD_LIST_NAME = "load_list.txt";

	/**
	 * Partition holding every finding of this processor; each run removes it and writes it again
	 * in full.
	 */
	private static final String FINDINGS_INDEX_PARTITION = "magik-module-findings";

	/** Group for elements without an entry in the responsible load list. */
	public static final String GROUP_NOT_IN_LOAD_LIST = "not-in-load-list";

	/** Group for modules that are never loaded. */
	public static final String GROUP_UNUSED_MODULE = "unused-module";

	/** Group for modules defined multiple times. */
	public static final String GROUP_DUPLICATE_MODULE = "duplicate-module";

	/** Findings schema index */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Findings index */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/**
	 * Read for the types declared by each module definition file, which are treated as the module
	 * names.
	 */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index to get type information from.")
	public TypeIndex typeIndex;

	/**
	 * Read for the dependencies of module definition files; any type named as a dependency counts
	 * as a used module.
	 */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "r-index", description = "The index to get type dependency information from.")
	public TypeDependencyIndex typeDependencyIndex;

	/** The uniform paths of all module definition files. */
	private final Set<String> modulePaths = new HashSet<>();

	/** The entries of each load list, by uniform path of the load list. */
	private final Map<String, Set<String>> loadListContents = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Unlike MagikFindingAnalysis, no content delta is checked, so every call analyzes all
		// content keys.
		List<String> contentKeys = contentIndex.getAllKeys();
		List<String> magikPaths = MagikFindingAnalysis.filterMagikPaths(contentKeys);
		modulePaths.addAll(CollectionUtils.filter(contentKeys,
				(path) -> UniformPathUtils.getElementName(path).equals(MODULE_DEF_NAME)));

		// Must run before the checks below, which look up entries in loadListContents.
		preloadLoadLists(contentKeys);

		Map<String, ArrayList<IndexFinding>> findingsByElement = new HashMap<>();
		for (String contentKey : magikPaths) {
			findingsByElement.put(contentKey, checkLoadListPresentForMagikFile(contentKey));
		}

		// Every load list gets an entry, even an empty one, so its findings are written along with
		// those of the Magik files.
		for (String loadListPath : loadListContents.keySet()) {
			findingsByElement.put(loadListPath, checkLoadList(loadListPath));
		}

		checkModuleConstraints(findingsByElement);

		// The whole partition is cleared rather than single paths, since every element is analyzed
		// again below.
		findingsIndex.removeFindings(Collections.singletonList(FINDINGS_INDEX_PARTITION));
		findingsIndex.setFindings(FINDINGS_INDEX_PARTITION, new PairList<>(findingsByElement),
				schemaIndex.getFindingsSchema());

		return null;
	}

	/** Preloads all load lists from the paths. */
	private void preloadLoadLists(List<String> keys) throws StorageException {
		List<String> loadListPaths = CollectionUtils.filter(keys,
				(path) -> UniformPathUtils.getElementName(path).equals(LOAD_LIST_NAME));

		for (TokenElementInfo info : contentIndex.getValues(loadListPaths)) {
			// Lines are cleaned one by one: "foo.magik # main" becomes "foo.magik", while a line
			// holding only "# note" becomes empty and is dropped by the filter.
			List<String> loadListContent = StringUtils.splitLinesAsList(info.getText());
			// strip comments starting with '#'
			loadListContent = CollectionUtils.map(loadListContent,
					(line) -> line.replaceAll("#.*$", "").trim());
			Set<String> filteredLoadListContent = new HashSet<>(CollectionUtils.filter(loadListContent,
					((Predicate<String>) StringUtils::isEmpty).negate()));
			loadListContents.put(info.getUniformPath(), filteredLoadListContent);
		}
	}

	/**
	 * Checks whether the load list in the directory of the given Magik file contains an entry for the file, with or
	 * without extension.
	 */
	private ArrayList<IndexFinding> checkLoadListPresentForMagikFile(String contentKey) {
		ArrayList<IndexFinding> findings = new ArrayList<>();

		String fileName = UniformPathUtils.getElementName(contentKey);
		// For "a/b/foo.magik" the accepted entries are "foo.magik" and "foo".
		String fileNameWithoutExtension = StringUtils.removeLastPart(fileName, '.');
		checkLoadListEntryFor(contentKey, findings, fileName, fileNameWithoutExtension);
		return findings;
	}

	/**
	 * Checks whether the load list responsible for the given element contains any of the given entries. For a load
	 * list, the responsible load list is the one in the parent directory.
	 */
	private void checkLoadListEntryFor(String contentKey, ArrayList<IndexFinding> findings, String... loadListEntries) {
		String directoryPath = UniformPathUtils.getParentPath(contentKey);

		// A load list cannot list itself, so "a/b/load_list.txt" is checked against
		// "a/load_list.txt" rather than against its own directory.
		if (UniformPathUtils.getElementName(contentKey).equals(LOAD_LIST_NAME)) {
			directoryPath = UniformPathUtils.getParentPath(directoryPath);
		}

		String loadListPath = UniformPathUtils.concatenate(directoryPath, LOAD_LIST_NAME);
		Set<String> loadListContent = loadListContents.get(loadListPath);
		if (loadListContent != null) {
			// An empty intersection means none of the accepted spellings of the entry appears in
			// the load list.
			boolean isMissingInLoadList = CollectionUtils.intersectionSet(loadListContent, Arrays.asList(loadListEntries)).isEmpty();
			if (isMissingInLoadList) {
				findings.add(createFinding(GROUP_NOT_IN_LOAD_LIST,
						"Load list at " + loadListPath + " does not contain entry for this file.", contentKey));
			}
		} else {
			// A missing load list is reported under the same group as a missing entry, with a
			// different message.
			findings.add(createFinding(GROUP_NOT_IN_LOAD_LIST,
					"Load list expected at " + loadListPath + " is missing.", contentKey));
		}
	}

	/**
	 * Checks whether the containing directory is in the load list if the containing directory is not a module.
	 */
	private ArrayList<IndexFinding> checkLoadList(String loadListPath) {
		ArrayList<IndexFinding> findings = new ArrayList<>();

		String containingDirectoryPath = UniformPathUtils.getParentPath(loadListPath);
		// Module directories are not expected in a parent load list. For "a/b/load_list.txt" with
		// no "a/b/module.def", "a/load_list.txt" must contain "b" or "b/".
		if (!isModule(containingDirectoryPath)) {
			String directoryName = UniformPathUtils.getElementName(containingDirectoryPath);
			checkLoadListEntryFor(loadListPath, findings, directoryName, directoryName + "/");
		}

		return findings;
	}

	/** Returns true if the given directory path contains a module definition. */
	private boolean isModule(String directoryPath) {
		return modulePaths.contains(UniformPathUtils.concatenate(directoryPath, MODULE_DEF_NAME));
	}

	/**
	 * Checks for duplicates and unused modules.
	 */
	private void checkModuleConstraints(Map<String, ArrayList<IndexFinding>> findingsByElement) throws StorageException {
		// Copied to a list so that index i matches the i-th result of getTypesForFiles.
		List<String> modulePathsList = new ArrayList<>(modulePaths);
		List<List<String>> allModuleTypes = typeIndex.getTypesForFiles(modulePathsList);

		SetMap<String, String> typeToPaths = new SetMap<>();
		for (int i = 0; i < modulePathsList.size(); i++) {
			// Each module definition gets its own list here, so the duplicate and unused checks
			// can add to it with get.
			findingsByElement.put(modulePathsList.get(i), new ArrayList<>());
			for (String type : allModuleTypes.get(i)) {
				typeToPaths.add(type, modulePathsList.get(i));
			}
		}

		// A type declared by more than one module definition file gives a duplicate finding to
		// each file that declares it.
		for (int i = 0; i < modulePathsList.size(); i++) {
			for (String type : allModuleTypes.get(i)) {
				Set<String> modulePaths = typeToPaths.getCollection(type);
				if (modulePaths.size() <= 1) {
					continue;
				}

				for (String modulePath : modulePaths) {
					findingsByElement.get(modulePath)
							.add(createFinding(GROUP_DUPLICATE_MODULE,
									"Multiple definitions of module " + type, modulePath));
				}
			}
		}

		checkForUnusedModules(typeToPaths, findingsByElement);
	}

	/** Checks for any unused modules and reports findings accordingly. */
	private void checkForUnusedModules(SetMap<String, String> typeToPaths,
			Map<String, ArrayList<IndexFinding>> findingsByElement) throws StorageException {
		Set<String> usedModules = new HashSet<>();
		// Dependencies are read only for module definition files, so a module counts as used only
		// when some module definition depends on it; null entries are skipped.
		for (ArrayList<TypeDependencies> dependencies : typeDependencyIndex
				.getValues(new ArrayList<>(modulePaths))) {
			if (dependencies != null) {
				for (TypeDependencies typeDependency : dependencies) {
					usedModules.addAll(typeDependency.getDependencies());
				}
			}
		}

		// The modules are the types declared in module definitions. Example: with modules x and y
		// where only x depends on y, x is reported as never loaded and y is not.
		Set<String> unusedModules = CollectionUtils.differenceSet(typeToPaths.getKeys(), usedModules);
		for (String unusedModule : unusedModules) {
			for (String unusedModulePath : typeToPaths.getCollection(unusedModule)) {
				findingsByElement.get(unusedModulePath)
						.add(createFinding(GROUP_UNUSED_MODULE, "Module is never loaded.", unusedModulePath));
			}
		}
	}

	/** Creates a new finding in the given element. */
	private static IndexFinding createFinding(String groupName, String message, String uniformPath) {
		// Uses the same category as MagikFindingAnalysis and, unlike its findings, adds no sibling
		// locations.
		return new IndexFinding(groupName, MagikFindingAnalysis.FINDINGS_CATEGORY, message,
				new ElementLocation(uniformPath, uniformPath));
	}
}
