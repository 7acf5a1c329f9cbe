package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Replaces the index metrics with a two-slot artificial entry: area and a per-path numeric value.
 */
public abstract class NumericValueTreeMapBuilderBase<T extends Number> extends MetricTreemapBuilderBase<TreeMapNode> {

	private static final int ARTIFICIAL_AREA_METRIC_INDEX = 0;
	private static final int ARTIFICIAL_VALUE_METRIC_INDEX = 1;
	/** Index of node size metric in the metric directory index. */
	private int originalAreaMetricIndex;
	/** Contains the values used to calculate the color. */
	private Map<String, T> valuesByUniformPath;
	private final ILogger logger;

	/**
	 * Initializes Treemap with minimum and maximum values for the color scale.
	 * To use the minimum and maximum found in the analysis start and end node, simply refrain from
	 * providing values for customMinValue and customMaxValue.
	 */
	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
											 MetricDirectoryIndex metricDirectoryIndex,
											 int areaMetricIndex, Object colorMetricDefault, Color baseColor,
											 double customMinValue, double customMaxValue, ILogger logger) {
		// The base class reads the artificial slots, so the real area index is kept separately for
		// leaves.
		super(includePattern, excludePattern, metricDirectoryIndex,
				ARTIFICIAL_AREA_METRIC_INDEX, ARTIFICIAL_VALUE_METRIC_INDEX, colorMetricDefault, baseColor,
				customMinValue, customMaxValue);
		this.logger = logger;
		this.originalAreaMetricIndex = areaMetricIndex;
	}

	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
											 MetricDirectoryIndex metricDirectoryIndex,
											 int areaMetricIndex, Object colorMetricDefault, Color baseColor,
											 ILogger logger) {
		this(includePattern, excludePattern, metricDirectoryIndex,
				areaMetricIndex, colorMetricDefault, baseColor, DEFAULT_VALUE_LIMIT, DEFAULT_VALUE_LIMIT, logger);
	}

	/** {@inheritDoc}. */
	@Override
	public TreeMapNode buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
		// Values must be set before the build, since createArtificialEntries reads them.
		valuesByUniformPath = calculateValues(uniformPath);
		return super.buildTreeMap(uniformPath);
	}

	/** Calculates values for individual nodes. */
	protected abstract Map<String, T> calculateValues(String pathPrefix) throws StorageException;

	/** {@inheritDoc}. */
	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath) throws StorageException,
			TreeMapBuilderException {
		List<MetricDirectoryEntry> entries = super.getEntriesFor(uniformPath);
		return createArtificialEntries(entries);
	}

	/**
	 * Create the artificial entries containing change information.
	 * This is done by creating copies of the original entries. It is assumed that all containers (directories
	 * and components) contain complete metric information from their children.
	 */
	protected List<MetricDirectoryEntry> createArtificialEntries(List<MetricDirectoryEntry> entries) {

		// Reverse order is meant to visit children before parents so each parent can sum its
		// children already built.
		Collections.sort(entries, Comparator.nullsFirst(Comparator.naturalOrder()));
		Collections.reverse(entries);

		ListMap<String, MetricDirectoryEntry> resultEntriesByParent = new ListMap<>();
		List<MetricDirectoryEntry> artificialEntries = new ArrayList<>();

		boolean problemsLogged = false;
		for (MetricDirectoryEntry entry : entries) {
			// Null or incomplete entries are skipped, so their area is missing from the parent
			// sum.
			if (entry == null || entry.isIncomplete()) {
				// either we have incomplete entries, or even missing entries.
				// both are a problem, but lets not do something so drastic as to break the entire treemap.
				// instead, we log an error, and go onward as if everything were fine

				// this method gets called a lot, so only log the first problem in a treemap. That will do.
				if (!problemsLogged) {
					logMissingOrIncompleteEntry(entry);
					problemsLogged = true;
				}

				continue;
			}

			List<MetricDirectoryEntry> childEntries = resultEntriesByParent.getCollection(entry.getUniformPath());
			if (childEntries == null) {
				childEntries = Collections.emptyList();
			}

			MetricDirectoryEntry resultEntry = createResultEntry(entry, childEntries, originalAreaMetricIndex,
					valuesByUniformPath.get(entry.getUniformPath()));
			artificialEntries.add(resultEntry);
			// The empty root path has no parent to report to.
			if (!entry.getUniformPath().isEmpty()) {
				resultEntriesByParent.add(UniformPathUtils.getParentPath(entry.getUniformPath()), resultEntry);
			}
		}

		return artificialEntries;
	}

	private void logMissingOrIncompleteEntry(MetricDirectoryEntry entry) {
		if (entry == null) {
			logger.error("Encountered missing entry");
		} else {
			logger.error("Encountered incomplete entry: " + entry);
		}

	}

	/** Creates a result {@link MetricDirectoryEntry} for a given change entry. */
	private MetricDirectoryEntry createResultEntry(MetricDirectoryEntry entry,
												   Collection<MetricDirectoryEntry> childEntries, int areaMetric, T value) {
		Object[] metrics = new Object[2];
		if (entry.hasChildren()) {
			// Container area is the sum of the artificial areas of its children, not the indexed
			// area.
			metrics[ARTIFICIAL_AREA_METRIC_INDEX] = getMetricValueSum(childEntries, ARTIFICIAL_AREA_METRIC_INDEX);
		} else {
			/*
			 * This requires that all containers (directories, components) contain the sum of
			 * the areas of all leaves.
			 */
			metrics[ARTIFICIAL_AREA_METRIC_INDEX] = entry.getValue(areaMetric);
		}

		if (value == null) {
			// A null value is stored as 0.0, so the color metric is always a Double.
			metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = 0.0;
		} else {
			metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = value.doubleValue();
		}

		return new MetricDirectoryEntry(entry.getUniformPath(), metrics);

	}

	/** Sums the values of the metrics with index metricIndex for all given entries. */
	private static Double getMetricValueSum(Collection<MetricDirectoryEntry> entries, int metricIndex) {
		Double result = 0.0;
		for (MetricDirectoryEntry child : entries) {
			// A child without an area value makes this unboxing fail.
			result += child.getDoubleValue(metricIndex);
		}
		return result;
	}

	/** {@inheritDoc} **/
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(entry.getValueOrDefault(colorMetricIndex, colorMetricDefault)),
				determineColor(entry));
	}

}
