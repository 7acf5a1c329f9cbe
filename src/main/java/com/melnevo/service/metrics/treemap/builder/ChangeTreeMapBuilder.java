/*
 * Builds a treemap of changes between two commits. Entries under a path are read from the
 * start-commit and end-commit indices and merged so that deleted paths stay visible. They are then
 * turned into artificial entries whose colour value comes from the supplied change map.
 * getEntriesFor records which paths were added or deleted and determineColor reads those sets, so
 * entries must be fetched before nodes are coloured.
 */
package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

public class ChangeTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/**
	 * Change value per uniform path, returned for every prefix; a path missing here gets 0.0 as
	 * its colour value.
	 */
	private final Map<String, Integer> changeValues;

	private final MetricDirectoryIndex metricDirectoryIndexAtStartCommit;

	/**
	 * Assigned only in getEntriesFor, and null until that method has run.
	 */
	private Set<String> deletedPaths;

	private Set<String> addedPaths;

	private static final Color ADDED_COLOR = Color.GREEN;

	private static final Color EDITED_COLOR = Color.BLUE;

	private static final Color DELETED_COLOR = Color.RED;

	public ChangeTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
								MetricDirectoryIndex metricDirectoryIndexAtStartCommit, MetricDirectoryIndex metricDirectoryIndex,
								int areaMetricIndex, ILogger logger, Map<String, Integer> changeValues) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, EDITED_COLOR, EDITED_COLOR,
				logger);
		this.changeValues = changeValues;
		this.metricDirectoryIndexAtStartCommit = metricDirectoryIndexAtStartCommit;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) {
		return changeValues;
	}

	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath) throws StorageException,
			TreeMapBuilderException {
		Map<String, MetricDirectoryEntry> startEntries = getEntryMap(uniformPath, metricDirectoryIndexAtStartCommit);
		Map<String, MetricDirectoryEntry> endEntries = getEntryMap(uniformPath, metricDirectoryIndex);
		Map<String, MetricDirectoryEntry> mergedEntries = new HashMap<>(endEntries);

		// Where a path exists in both indices the end entry wins; start entries only fill gaps, so
		// deleted paths keep their last known metrics.
		startEntries.forEach((path, entry) -> {
			//if the path exists at the start commit but not at the end commit
			MetricDirectoryEntry mergedEntry = mergedEntries.merge(path, entry, (endEntry, startEntry) -> endEntry);
		});

		// Example: start {a, b} and end {b, c} give deleted {a} and added {c}, while b falls
		// through to the base colouring.
		deletedPaths = CollectionUtils.differenceSet(startEntries.keySet(), endEntries.keySet());
		addedPaths = CollectionUtils.differenceSet(endEntries.keySet(), startEntries.keySet());

		return createArtificialEntries(new ArrayList<>(mergedEntries.values()));
	}

	/**
	 * If the pair list holds the same path twice, the later entry replaces the earlier one.
	 */
	private static Map<String, MetricDirectoryEntry> getEntryMap(String pathPrefix, MetricDirectoryIndex index) throws
			StorageException, TreeMapBuilderException {
		PairList<String, MetricDirectoryEntry> entries = getEntriesFor(pathPrefix, index);
		Map<String, MetricDirectoryEntry> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			String uniformPath = entries.getFirst(i);
			result.put(uniformPath, entries.getSecond(i));
		}
		return result;
	}

	@Override
	protected Color determineColor(MetricDirectoryEntry entry) {
		// Deleted is checked before added. Any other leaf is blended between blue and white by its
		// change value within the value range, and entries with children get null.
		if (deletedPaths.contains(entry.getUniformPath())) {
			return DELETED_COLOR;
		}
		if (addedPaths.contains(entry.getUniformPath())) {
			return ADDED_COLOR;
		}
		return super.determineColor(entry);
	}
}
