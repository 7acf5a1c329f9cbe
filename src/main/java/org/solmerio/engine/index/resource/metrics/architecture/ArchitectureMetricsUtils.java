package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.ResourceUtils;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Helper class for accessing architecture-specific content of the index. */
public class ArchitectureMetricsUtils {

	/** See {@link #isArchitectureArtifactPath}. */
	public static final String ROOT_PATH_TO_ARCHITECTURES = "-architectures-";

	/**
	 * String used to separate the (virtual) architecture components from the path
	 * of the associated source file.
	 */
	public static final String COMPONENT_TO_FILE_SEPARATOR = "/-src-/";

	/** Returns <code>true</code> if this is a target file artifact of an architecture. */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// E.g. "-architectures-/arch/comp" is an architecture path; "src/A.java" is not.
		return uniformPath.startsWith(ROOT_PATH_TO_ARCHITECTURES);
	}

	/** Transforms the architecture path containing the virtual component path by removing the virtual component path. */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// paths ending with the separator are returned unchanged
		if (uniformPath.endsWith(COMPONENT_TO_FILE_SEPARATOR)) {
			// Cutting after the separator would leave an empty string, so such a path is kept
			// whole.
			return uniformPath;
		}
		// Splits at the first separator: "-architectures-/a/-src-/x/-src-/y" gives "x/-src-/y". A
		// path without the separator is returned unchanged.
		String pathWithoutArchitecturePrefix = getPathAfterSeparator(uniformPath, COMPONENT_TO_FILE_SEPARATOR);
		if (pathWithoutArchitecturePrefix != null) {
			return pathWithoutArchitecturePrefix;
		}
		return uniformPath;
	}

	/**
	 * Returns the substring after the first occurrence of the given separator, or
	 * {@code null} if the separator does not occur.
	 */
	private static String getPathAfterSeparator(String uniformPath, String separator) {
		int separatorIndex = uniformPath.indexOf(separator);
		if (separatorIndex != -1) {
			return uniformPath.substring(separatorIndex + separator.length());
		}
		return null;
	}

	/**
	 * Returns the component path including the source file by the current component
	 * and the source file path. The returned path is compatible with the
	 * {@link #isArchitectureArtifactPath(String)} and
	 * {@link #removeArchitecturePathPrefix(String)} methods of this utility class.
	 */
	public static String getCombinedPath(String currentComponentPath, String srcFilePath) {
		// E.g. "-architectures-/a/c" and "src/A.java" give "-architectures-/a/c/-src-/src/A.java".
		// The source path is recovered only if the component path has no "/-src-/" of its own.
		return currentComponentPath + COMPONENT_TO_FILE_SEPARATOR + srcFilePath;
	}

	/**
	 * Returns a map mapping all source paths to the corresponding virtual path in
	 * the architecture hierarchy for all recursive children of the given
	 * architecture path in the container index.
	 */

	public static Map<String, String> getRecursivePathMappings(ContainerIndex index, String architecturePath,
			ILogger logger) throws StorageException {
		List<ContainerInfo> allContainers = index.getEntriesStartingWith(architecturePath).extractSecondList();
		// Collecting into a set collapses children listed by several containers.
		Set<String> allChildren = allContainers.stream().flatMap(container -> container.getNonContainerChildren().stream())
				.filter(childPath -> isWithinPath(childPath, architecturePath)).collect(Collectors.toSet());
		Map<String, String> result = new HashMap<>();
		// The given path is added last, so its mapping overrides any child that has the same
		// source path.
		for (String childPath : allChildren) {
			putMapping(result, childPath, logger);
		}

		// also add the mapping of the given path itself
		putMapping(result, architecturePath, logger);

		return result;
	}

	/** Returns whether the given child path lies below the given architecture path. */
	private static boolean isWithinPath(String childPath, String architecturePath) {
		return childPath.startsWith(architecturePath.endsWith("/") ? architecturePath : architecturePath + "/");
	}

	/**
	 * Adds the the mapping from the source path to the architecture path to the
	 * given map
	 */
	private static void putMapping(Map<String, String> mappings, String architecturePath, ILogger logger) {
		// Keyed by source path. A later architecture path replaces an earlier one, which is only
		// logged.
		String oldValue = mappings.put(removeArchitecturePathPrefix(architecturePath), architecturePath);
		if (oldValue != null) {
			logger.warn("Duplicate architecture path for source path " + removeArchitecturePathPrefix(architecturePath)
					+ ": [" + oldValue + ", " + architecturePath + "]");
		}
	}

	/**
	 * Returns the set of all leaf paths (i.e. a source code file path) for the
	 * given architecture path.
	 * <p>
	 * <b>Caveat:</b> not all leaf paths in the returned set necessarily represent
	 * actual files in the revision.
	 */
	public static Set<String> getLeafPaths(ContainerIndex containerIndex, String architecturePath)
			throws StorageException {
		// note that sub components have their children included, but we need only leaves...
		List<ContainerInfo> allContainers = containerIndex.getEntriesStartingWith(architecturePath).extractSecondList();
		// No container matches, which happens when the path is a combined path to a single file
		// rather than a component.
		if (allContainers.isEmpty()) {
			if (architecturePath.contains(COMPONENT_TO_FILE_SEPARATOR)) { // it is a "combined path"
				String uniformPath = removeArchitecturePathPrefix(architecturePath);
				// The leaf is returned only if the container index knows it as a file.
				if (ResourceUtils.isFile(containerIndex, uniformPath)) {
					// in this branch we assume it is a leaf with a source file, given it points to a file
					return CollectionUtils.asHashSet(uniformPath);
				}
			}
			return CollectionUtils.emptySet();
		}
		// Non-container children may be combined paths; they are reduced to their source path, and
		// duplicates collapse.
		return allContainers.stream().flatMap(container -> container.getNonContainerChildren().stream())
				.filter(childPath -> isWithinPath(childPath, architecturePath))
				.map(ArchitectureMetricsUtils::removeArchitecturePathPrefix).collect(Collectors.toSet());
	}

	/**
	 * Returns source paths for the given architecture-specific paths. If the
	 * uniform path is not an architecture path, it is just wrapped in a list.
	 */
	public static List<String> getArchitectureFreeSourcePaths(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption accessOption) throws StorageException {
		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class,
				"dir", accessOption);

		// handles both virtual (architecture) and real paths
		List<String> uniformPaths = Arrays.asList(uniformPath);
		// A real path is returned as a fixed-size one-element list. An architecture path may yield
		// an empty list, in no defined order.
		if (isArchitectureArtifactPath(uniformPath)) {
			uniformPaths = new ArrayList<>(getLeafPaths(containerIndex, uniformPath));
		}
		return uniformPaths;
	}

}
