/*
 * Builds one treemap node per metric index entry. The node's area comes from the area metric and
 * its tooltip text from the colour metric or its default. Its colour follows the base class rules.
 */
package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;

public class MetricTreemapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	public MetricTreemapBuilder(Pattern includePattern, Pattern excludePattern,
								MetricDirectoryIndex metricDirectoryIndex,
								int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor,
								double customMinValue, double customMaxValue) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricIndex, colorMetricDefault, baseColor, customMinValue, customMaxValue);
	}

	/** {@inheritDoc} **/
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		// formatMetricValue shows Long values as dates in the form "MMM dd yyyy HH:mm" and
		// anything else via toString; determineColor returns null for entries with children.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(entry.getValueOrDefault(colorMetricIndex, colorMetricDefault)),
				determineColor(entry));
	}
}
