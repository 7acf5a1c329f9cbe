package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.html_presentation.color.AssessmentColorizer;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Adds include/exclude filtering and coloring by a metric value to the treemap builder.
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> extends TreemapBuilderBase<T> {

	/**
	 * -1 means no custom limit, so a real custom bound of exactly -1 cannot be given.
	 */
	protected static final int DEFAULT_VALUE_LIMIT = -1;
	/** Date format of timestamp metric. */
	private static final String TIMESTAMP_METRIC_DATE_FORMAT = "MMM dd yyyy HH:mm";
	private Pattern includePattern;
	private Pattern excludePattern;
	/** metric index for color calculation. */
	protected int colorMetricIndex;
	protected Object colorMetricDefault;
	private Color baseColor;
	private double customMinValue = DEFAULT_VALUE_LIMIT;
	private double customMaxValue = DEFAULT_VALUE_LIMIT;
	/** Value range of colorMetricIndex */
	private Pair<Double, Double> colorMetricValueRange;
	/** Date formatter for timestamp metric values. */
	private final DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_METRIC_DATE_FORMAT);

	/**
	 *  Initializes MetricTreemapBuilder with minimum and maximum values for the color scale.
	 *  To use the minimum and maximum found in the analysis start and end node, simply refrain from
	 *  providing values for customMinValue and customMaxValue.
	 */
	protected MetricTreemapBuilderBase(Pattern includePattern, Pattern excludePattern,
									   MetricDirectoryIndex metricDirectoryIndex,
									   int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor,
									   double customMinValue, double customMaxValue) {
		super(metricDirectoryIndex, areaMetricIndex);
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.colorMetricIndex = colorMetricIndex;
		this.colorMetricDefault = colorMetricDefault;
		this.baseColor = baseColor;
		this.customMinValue = customMinValue;
		this.customMaxValue = customMaxValue;
	}

	protected MetricTreemapBuilderBase(Pattern includePattern, Pattern excludePattern,
									   MetricDirectoryIndex metricDirectoryIndex,
									   int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor) {
		this(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricIndex,
				colorMetricDefault, baseColor, DEFAULT_VALUE_LIMIT, DEFAULT_VALUE_LIMIT);
	}

	/** {@inheritDoc} **/
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		this.colorMetricValueRange = determineValueRangeForColorMetric(entries);
	}

	private Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		//If both a custom minimum and maximum have been provided, they are used in full
		if (customMinValue != DEFAULT_VALUE_LIMIT && customMaxValue != DEFAULT_VALUE_LIMIT) {
			Pair<Double, Double> valueRange = new Pair<>(customMinValue, customMaxValue);
			assertValueRangeValid(valueRange);
			return valueRange;
		}
		//at least one of a custom minimum or maximum has not been provided:
		Pair<Double, Double> valueRangeFromMetric = determineValueRangeFromMetric(colorMetricIndex, entries);
		if (customMinValue != DEFAULT_VALUE_LIMIT) {
			valueRangeFromMetric.setFirst(customMinValue);
		}
		if (customMaxValue != DEFAULT_VALUE_LIMIT) {
			valueRangeFromMetric.setSecond(customMaxValue);
		}
		// A custom bound can cross the metric bound, e.g. a custom min of 50 with a found max of
		// 10 throws.
		assertValueRangeValid(valueRangeFromMetric);
		return valueRangeFromMetric;
	}

	/**
	 * Determines min and max value of a metric in all leaf entries.
	 */
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex, List<MetricDirectoryEntry> entries) {
		// The maximum starts at 0, so with only negative values the range becomes min..0.
		double minimumValue = Double.MAX_VALUE;
		double maximumValue = 0;
		for (MetricDirectoryEntry entry : entries) {
			Object value = entry.getValueOrDefault(metricIndex, 0.0);
			// this only allows numbers
			if (!(value instanceof Number)) {
				// The scan stops at the first non-numeric value; values after it are not sampled.
				break;
			}
			double doubleValue = ((Number) value).doubleValue();

			// only sample leaves
			if (!entry.hasChildren()) {
				if (doubleValue > maximumValue) {
					maximumValue = doubleValue;
				}
				if (doubleValue < minimumValue) {
					minimumValue = doubleValue;
				}
			}
		}

		// No leaf was sampled, so the range falls back to 0..0.
		if (minimumValue == Double.MAX_VALUE && maximumValue == 0) {
			// this is an edge case, possibly produced by an empty treemap, or a treemap containing only empty leaves.
			// we arrive here if we did not find a single numeric value and didn't find any leaves at all.
			// we create the value range 0-0 as the intersect of the 0-1 range and the metric value range.

			return new Pair<>((double) 0, (double) 0);

		}

		return new Pair<>(minimumValue, maximumValue);

	}

	/** Just assert that this range is valid. **/
	private static void assertValueRangeValid(Pair<Double, Double> valueRange) throws TreeMapBuilderException {
		Double minValue = valueRange.getFirst();
		Double maxValue = valueRange.getSecond();
		CCSMAssert.isNotNull(minValue);
		CCSMAssert.isNotNull(maxValue);
		// Equal bounds are allowed; the color methods treat a zero range as relative value 0.
		if (minValue > maxValue) {
			throw new TreeMapBuilderException(String
					.format("The minimum value (%s) must be less than the maximum value (%s)", minValue, maxValue));
		}
	}

	/** {@inheritDoc} **/
	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		return filterByIncludeExcludePattern(entries, rootPath);
	}

	/** Filter based on provided include and exclude patterns. */
	private List<MetricDirectoryEntry> filterByIncludeExcludePattern(List<MetricDirectoryEntry> entries,
																	 String rootPath) {
		Map<String, MetricDirectoryEntry> excludedEntries = new HashMap<>();
		Map<String, MetricDirectoryEntry> includedEntries = new HashMap<>();
		for (MetricDirectoryEntry metricDirectoryEntry : entries) {
			String uniformPath = metricDirectoryEntry.getUniformPath();
			// The root and the empty path are kept regardless of the patterns so the tree keeps
			// its top.
			if (uniformPath.equals(rootPath) || StringUtils.isEmpty(uniformPath) || isIncluded(uniformPath)) {
				includedEntries.put(uniformPath, metricDirectoryEntry);
				// An excluded ancestor seen earlier is restored here; one seen later is not, since
				// it lands in the excluded map.
				includeParentIfNeeded(excludedEntries, includedEntries, uniformPath);
			} else {
				excludedEntries.put(uniformPath, metricDirectoryEntry);
			}
		}
		return new ArrayList<>(includedEntries.values());
	}

	private boolean isIncluded(String uniformPath) {
		if (excludePattern != null) {
			if (excludePattern.matcher(uniformPath).matches()) {
				return false;
			}
		}
		// Exclude is checked first so it wins over include; the include pattern must not be null.
		return includePattern.matcher(uniformPath).matches();
	}

	/** Ancestor directories of included elements are relevant and should be included. */
	private static void includeParentIfNeeded(Map<String, MetricDirectoryEntry> excludedEntries,
			Map<String, MetricDirectoryEntry> includedEntries, String uniformPath) {
		String[] paths = UniformPathUtils.splitPath(uniformPath);
		List<String> parentPaths = new ArrayList<>(paths.length);
		for (String path : paths) {
			parentPaths.add(path);
			// Builds each prefix, e.g. a/b/c yields a, a/b and a/b/c.
			String parentPath = StringUtils.concat(parentPaths, UniformPathUtils.SEPARATOR);
			if (!includedEntries.containsKey(parentPath) && excludedEntries.containsKey(parentPath)) {
				includedEntries.put(parentPath, excludedEntries.get(parentPath));
			}
		}
	}

	/** Determines the node color for a specific Entry. */
	protected Color determineColor(MetricDirectoryEntry entry) {
		if (entry.hasChildren()) {
			// Containers get no color; only leaves are colored.
			return null;
		}
		// A negative color metric index means every leaf gets the base color.
		if (colorMetricIndex < 0) {
			return baseColor;
		}

		Object value = entry.getValueOrDefault(colorMetricIndex, colorMetricDefault);
		if (value instanceof Assessment) {
			return determineColorForAssessment((Assessment) value);
		} else if (value instanceof Double) {
			return determineColorForDouble((double) value);
		} else if (value instanceof Long) {
			return determineColorForLong((Long) value);
		}
		// Any value type other than Assessment, Double or Long ends here, including a null
		// default.
		throw new AssertionError("Should not happen as we checked metric type before.");
	}

	/** Determines the color for a specific {@link Assessment}. */
	private static Color determineColorForAssessment(Assessment assessment) {
		ETrafficLightColor color = assessment.getDominantColor();
		// An empty assessment is shown as green regardless of its dominant color.
		if (assessment.getSize() == 0) {
			color = ETrafficLightColor.GREEN;
		}
		return AssessmentColorizer.determineColor(color);
	}

	/** Determines the color for a particular double value. */
	private Color determineColorForDouble(double value) {

		double relativeValue;
		// With a max of at most 0 every value maps to 0, i.e. pure base color.
		if (this.colorMetricValueRange.getSecond() <= 0) {
			// there is exactly one value to make things easy - 0% beats the division by zero
			relativeValue = 0;

		} else {

			double range = this.colorMetricValueRange.getSecond() - this.colorMetricValueRange.getFirst();
			if (range == 0) {
				relativeValue = 0;
			} else {
				// E.g. range 10..30 and value 20 gives 0.5; values outside are clamped to 0..1.
				relativeValue = (value - this.colorMetricValueRange.getFirst()) / range;
				relativeValue = MathUtils.constrainValue(relativeValue, 0, 1);
			}
		}

		// 0 gives the base color and 1 gives white, so lower values are drawn in the stronger
		// color.
		return ColorUtils.blend(relativeValue, baseColor, Color.WHITE);
	}

	/** Determines the color for a particular long value. **/
	private Color determineColorForLong(Long value) {

		double relativeValue;
		double range = colorMetricValueRange.getSecond() - colorMetricValueRange.getFirst();
		if (range > 0) {
			relativeValue = (value - colorMetricValueRange.getFirst()) / range;
			relativeValue = MathUtils.constrainValue(relativeValue, 0, 1);
		} else {
			// there is exactly one value to make things easy - 0% beats the division by zero
			relativeValue = 0;
		}

		return ColorUtils.blend(relativeValue, baseColor, Color.WHITE);
	}

	/**
	 * Formats the visualized metric value as string for display on the tooltip.
	 */
	protected String formatMetricValue(Object value) {
		if (value instanceof Long) {
			// Long values are treated as timestamps in milliseconds and shown as a date.
			return dateFormat.format(new Date((Long) value));
		}
		return value.toString();
	}
}
