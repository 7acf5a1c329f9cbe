package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/** Builder for code city visualization. */
public class CodeCityBuilder extends MetricTreemapBuilderBase<CodeCityNode> {

	/** The range of values of the height metric. */
	private Pair<Double, Double> heightRange;

	/** The index of the height metric. */
	private int heightMetricIndex;

	/** Constructor */
	protected CodeCityBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex, int colorMetricIndex,
			int heightMetricIndex, Object colorMetricDefault, Color baseColor) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricIndex,
				colorMetricDefault, baseColor);
		this.heightMetricIndex = heightMetricIndex;
	}

	@Override
	protected CodeCityNode createNode(MetricDirectoryEntry entry) {
		// heightRange is set in determineValueRange, which must run before any node is created.
		Object heightValue = entry.getValue(heightMetricIndex);

		double height = 0.0;
		if (heightValue instanceof Long) {
			// Long values are shifted by min and divided by the width of the range (max minus min),
			// so the result lies in [0,1]. For example, values 10..30 give a range of 20, and the
			// value 30 maps to height 1. If all values are equal, the range is 0 and every height
			// stays 0.
			double range = heightRange.getSecond() - heightRange.getFirst();
			if (range > 0.0) {
				height = (((Long) heightValue) - heightRange.getFirst()) / range;
			}
		} else {
			// Any non-Long value must be a Double, or the checked cast fails. The value is divided
			// by the range maximum, so a maximum of 0 gives an infinite or NaN height.
			height = CCSMAssert.checkedCast(heightValue, Double.class) / heightRange.getSecond();
		}

		return new CodeCityNode(entry.getUniformPath(),
				entry.getDoubleValue(areaMetricIndex), height, entry.getValue(colorMetricIndex).toString(),
				formatMetricValue(heightValue), determineColor(entry));
	}

	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		super.determineValueRange(entries);

		heightRange = determineValueRangeFromMetric(heightMetricIndex, entries);
	}

}
