package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;

import java.awt.Color;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Extension of the base treemap builder which collects third party libraries for a given store name node. */
public class TechnologyTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** Module for collecting the third party dependencies for each uniform path. */
	private ThirdPartyDependencyExtractor dependencyExtractor;

	/** Standard constructor. */
	protected TechnologyTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex, int colorMetricIndex,
			Object colorMetricDefault, Color baseColor, ThirdPartyDependencyExtractor dependencyExtractor) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricIndex,
				colorMetricDefault, baseColor);

		// Kept for createNode, which the base builder calls per entry; each node then asks this
		// extractor for its own file's dependencies.
		this.dependencyExtractor = dependencyExtractor;
	}

	/**
	 * Collect third party dependencies for a given uniform path and if a dependency exists, set the color of the node
	 * to red.
	 */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		// The node label comes from the dependency set, while the area still comes from the
		// configured area metric.
		String uniformPath = entry.getUniformPath();
		Set<String> dependencies = dependencyExtractor.retrieveDependencies(uniformPath);
		return new TreeMapNode(uniformPath, entry.getDoubleValue(areaMetricIndex),
				getDependencyNames(dependencies), getDependencyColor(dependencies));
	}

	/** Utility function which transforms a set of third party libraries and joins them by a comma and new line. */
	private static String getDependencyNames(Set<String> dependencies) {
		// An empty set yields an empty label; the order of names follows the set's iteration
		// order, which is not sorted.
		return StringUtils.concat(dependencies, ",\n");
	}

	/** Returns white if there are no dependencies, otherwise red. */
	private static Color getDependencyColor(Set<String> dependencies) {
		// A file with no third party dependency, or none left after filtering and cropping, is
		// shown white so only affected files stand out.
		if (dependencies.isEmpty()) {
			return Color.WHITE;
		}
		return Color.RED;
	}
}
