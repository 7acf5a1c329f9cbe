package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Maps type dependencies to the most likely file. The strategy prefers
 * dependencies that share the longest common prefix with the source path.
 */
public class NearestNeighborFileDependencyFilteringStrategy implements
		IFileDependencyFilteringStrategy {

	/**
	 * {@inheritDoc} Returns the nearest neighbor (i.e., longest common prefix)
	 * path.
	 */
	@Override
	public Collection<String> filterDependencies(
			TokenElementInfo tokenElementInfo, Collection<String> uniformPaths) {
		// An empty input returns early because getNearestPath asserts a non-empty collection.
		if (uniformPaths.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.singleton(getNearestPath(
				tokenElementInfo.getUniformPath(), uniformPaths));
	}

	/**
	 * Finds the nearest neighbor path out of paths to the uniform path. If the
	 * uniform path itself is contained in paths, it is returned.
	 * 
	 * @param uniformPath
	 *            The path
	 * @param paths
	 *            Set of candidate paths
	 * 
	 * @return The path that is most likely the origin
	 */
	public static String getNearestPath(String uniformPath,
			Collection<String> paths) {
		CCSMAssert.isFalse(paths.isEmpty(), "Paths must not be empty");

		// An exact match always wins, before any similarity is computed.
		if (paths.contains(uniformPath)) {
			return uniformPath;
		}

		if (paths.size() == 1) {
			return CollectionUtils.getAny(paths);
		}

		String nearestPath = null;
		// Starting below the minimum similarity 0 ensures the first path is always taken. Ties
		// keep the earlier path in iteration order, because the comparison is strict.
		double bestSimilarity = -1;

		for (String path : paths) {
			double similarity = getSimilarity(uniformPath, path);
			if (similarity > bestSimilarity) {
				bestSimilarity = similarity;
				nearestPath = path;
			}
		}

		CCSMAssert.isNotNull(nearestPath);

		return nearestPath;
	}

	/**
	 * Computes a similarity measure between two paths. Currently the heuristic
	 * is: the similarity is the fraction of the longest common uniform path
	 * prefix and the maximal length of the two paths.
	 */
	private static double getSimilarity(String uniformPath1, String uniformPath2) {
		String[] parts1 = UniformPathUtils.splitPath(uniformPath1);
		String[] parts2 = UniformPathUtils.splitPath(uniformPath2);

		int common = 0;
		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			if (parts1[i].equals(parts2[i])) {
				common += 1;
			} else {
				break;
			}
		}

		// The common prefix is counted in whole path parts and stops at the first mismatch.
		// Example: "a/b/C.java" against "a/d/E.java" shares 1 of 3 parts, giving 0.33.
		return common / (double) Math.max(parts1.length, parts2.length);
	}
}
