package org.solmerio.engine.service.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Computes metric distributions: the files of a sub-tree are put into ranges
 * by the value of a principal metric (ranges are separated by the sorted
 * boundaries, the first range is below the first boundary, the last one from
 * the last boundary on), and the values of the selected metrics are summed
 * per range.
 */
public class MetricDistributionProvider {

	/** Returns the distribution of the metric values in the index. */
	public MetricDistribution getMetricDistributionFor(String uniformPath, MetricDirectoryIndex index,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries, ILogger logger)
			throws StorageException {
		// A null metric list is treated as empty, so each range gets a row of length 0.
		metricIndexes = CollectionUtils.emptyIfNull(metricIndexes);
		// findRange stops at the first boundary above the value, so it needs ascending boundaries.
		List<Double> sortedBoundaries = sort(boundaries);
		double[][] sums = distribute(readLeafEntries(uniformPath, index, logger), principalMetricIndex,
				metricIndexes, sortedBoundaries);
		return new MetricDistribution(sortedBoundaries, metricIndexes, sums);
	}

	/**
	 * Returns the distribution of the metric values at start and end. Files
	 * are put into ranges by their principal metric value at the end (at the
	 * start for deleted files), so the delta per range is the change of the
	 * metric sums of the files in the range.
	 */
	public MetricDistributionWithDelta getMetricDistributonWithDeltaFor(String uniformPath,
			MetricDirectoryIndex startIndex, MetricDirectoryIndex endIndex, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries, ILogger logger) throws StorageException {
		metricIndexes = CollectionUtils.emptyIfNull(metricIndexes);
		List<Double> sortedBoundaries = sort(boundaries);
		Map<String, MetricDirectoryEntry> startEntries = readLeafEntries(uniformPath, startIndex, logger);
		Map<String, MetricDirectoryEntry> endEntries = readLeafEntries(uniformPath, endIndex, logger);

		// The union covers files present only at the start (deleted) or only at the end (added).
		// value() counts the missing side as 0, so an added file's delta is its full end value.
		Set<String> paths = new HashSet<>(startEntries.keySet());
		paths.addAll(endEntries.keySet());
		// n boundaries give n + 1 ranges. For example, [10, 20] gives below 10, 10 up to below 20,
		// and 20 on.
		int ranges = sortedBoundaries.size() + 1;
		double[][] startSums = new double[ranges][metricIndexes.size()];
		double[][] endSums = new double[ranges][metricIndexes.size()];
		for (String path : paths) {
			MetricDirectoryEntry start = startEntries.get(path);
			MetricDirectoryEntry end = endEntries.get(path);
			// Because the end value classifies, a file that moved from range 0 to range 2 puts
			// both its start and end sums in range 2. Range 0 then shows no trace of it.
			MetricDirectoryEntry classifying = end;
			if (classifying == null) {
				classifying = start;
			}
			int range = findRange(value(classifying, principalMetricIndex), sortedBoundaries);
			for (int i = 0; i < metricIndexes.size(); i++) {
				startSums[range][i] += value(start, metricIndexes.get(i));
				endSums[range][i] += value(end, metricIndexes.get(i));
			}
		}
		return new MetricDistributionWithDelta(sortedBoundaries, metricIndexes, startSums, endSums);
	}

	/** Returns a sorted copy of the boundaries (none if null). */
	private static List<Double> sort(List<Double> boundaries) {
		// The list is copied so the caller's list is never reordered.
		List<Double> result = new ArrayList<>(CollectionUtils.emptyIfNull(boundaries));
		Collections.sort(result);
		return result;
	}

	/** Reads the complete file (leaf) entries of the sub-tree. */
	private static Map<String, MetricDirectoryEntry> readLeafEntries(String uniformPath, MetricDirectoryIndex index,
			ILogger logger) throws StorageException {
		// The result is keyed by path, so if the same path appears twice the later entry replaces
		// the earlier one.
		PairList<String, MetricDirectoryEntry> entries = index.getEntriesStartingWith(uniformPath);
		Map<String, MetricDirectoryEntry> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			MetricDirectoryEntry entry = entries.getSecond(i);
			// Entries with children are skipped so that directory totals are not added on top of
			// their own files.
			if (entry.hasChildren()) {
				continue;
			}
			if (entry.isIncomplete()) {
				logger.error("Encountered incomplete entry: " + entry);
				continue;
			}
			result.put(entries.getFirst(i), entry);
		}
		return result;
	}

	/** Sums the metrics of the entries per range. */
	private static double[][] distribute(Map<String, MetricDirectoryEntry> entries, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		double[][] sums = new double[boundaries.size() + 1][metricIndexes.size()];
		for (MetricDirectoryEntry entry : entries.values()) {
			int range = findRange(value(entry, principalMetricIndex), boundaries);
			for (int i = 0; i < metricIndexes.size(); i++) {
				sums[range][i] += value(entry, metricIndexes.get(i));
			}
		}
		return sums;
	}

	/** Returns the numeric value at the position (0 for missing entries or values). */
	private static double value(MetricDirectoryEntry entry, int position) {
		if (entry == null) {
			return 0;
		}
		Double value = entry.getDoubleValue(position);
		if (value == null) {
			return 0;
		}
		return value;
	}

	/** Returns the index of the range containing the value. */
	private static int findRange(double value, List<Double> boundaries) {
		int range = 0;
		// A value equal to a boundary goes to the range above it. With [10, 20], 5 goes to 0, 10
		// to 1 and 25 to 2. NaN fails every comparison and lands in range 0.
		while (range < boundaries.size() && value >= boundaries.get(range)) {
			range++;
		}
		return range;
	}

	/** A metric distribution: the metric sums (per range, then per metric). */
	public static class MetricDistribution implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The sorted range boundaries. */
		private final List<Double> boundaries;

		/** The schema indexes of the summed metrics. */
		private final List<Integer> metricIndexes;

		/** The sums per range and metric. */
		private final double[][] sums;

		/** Constructor. */
		private MetricDistribution(List<Double> boundaries, List<Integer> metricIndexes, double[][] sums) {
			// The lists are copied, so later changes to the caller's lists do not show here. The
			// sums array is kept as given.
			this.boundaries = new ArrayList<>(boundaries);
			this.metricIndexes = new ArrayList<>(metricIndexes);
			this.sums = sums;
		}
	}

	/** A metric distribution at start and end of a time range. */
	public static class MetricDistributionWithDelta implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The sorted range boundaries. */
		private final List<Double> boundaries;

		/** The schema indexes of the summed metrics. */
		private final List<Integer> metricIndexes;

		/** The sums per range and metric at the start. */
		private final double[][] startSums;

		/** The sums per range and metric at the end. */
		private final double[][] endSums;

		/** The change of the sums per range and metric. */
		private final double[][] deltas;

		/** Constructor. */
		private MetricDistributionWithDelta(List<Double> boundaries, List<Integer> metricIndexes,
				double[][] startSums, double[][] endSums) {
			this.boundaries = new ArrayList<>(boundaries);
			this.metricIndexes = new ArrayList<>(metricIndexes);
			this.startSums = startSums;
			this.endSums = endSums;
			// Each delta is end minus start for the same cell, for example 5 - 3 = 2. startSums
			// must have at least the shape of endSums.
			deltas = new double[endSums.length][];
			for (int range = 0; range < endSums.length; range++) {
				deltas[range] = new double[endSums[range].length];
				for (int i = 0; i < endSums[range].length; i++) {
					deltas[range][i] = endSums[range][i] - startSums[range][i];
				}
			}
		}
	}
}
