package com.melnevo.index.metrics.threshold;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.lib.commons.string.StringUtils;

/** Selects the threshold of a configuration that applies to a metric at a path. */
public class MetricThresholdSelectionUtils {

	/**
	 * Returns the threshold for the metric whose sub path most specifically
	 * covers the path (a threshold without sub path covers every path), or
	 * empty if no threshold of the configuration (including its base
	 * configurations) applies.
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration configuration, String metricName, String uniformPath)
			throws MetricThresholdConfigurationException {
		// Leading and trailing slashes are stripped on both sides, so "/src/" and "src" compare
		// equal.
		String path = normalize(uniformPath);
		MetricThresholdIdentifier best = null;
		// Starts below 0 so that a threshold with an empty sub path, of length 0, can still be
		// chosen.
		int bestLength = -1;
		for (MetricThresholdGroup group : configuration.computeTransitiveMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				String subPath = normalize(threshold.getSubPath());
				// The "/" boundary keeps sub path "src/foo" from covering "src/foobar".
				boolean covers = subPath.isEmpty() || path.equals(subPath) || path.startsWith(subPath + "/");
				// Longer sub paths win. For path "src/a.java", thresholds with sub paths "" and
				// "src" both cover it, and "src" (length 3) wins. On equal length, the first one
				// in group order is kept.
				if (threshold.getMetricName().equals(metricName) && covers && subPath.length() > bestLength) {
					best = new MetricThresholdIdentifier(group, threshold);
					bestLength = subPath.length();
				}
			}
		}
		return Optional.ofNullable(best);
	}

	/** Removes leading and trailing slashes (null becomes the empty path). */
	private static String normalize(String path) {
		return StringUtils.stripPrefix(StringUtils.stripSuffix(StringUtils.defaultIfNull(path, ""), "/"), "/");
	}
}
