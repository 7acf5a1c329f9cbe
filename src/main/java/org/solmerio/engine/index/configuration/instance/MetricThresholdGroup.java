package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** A named, ordered group of metric thresholds. */
public class MetricThresholdGroup implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The thresholds in display order. */
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Constructor. */
	public MetricThresholdGroup(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the thresholds in display order. */
	public List<MetricThreshold> getMetricThresholdList() {
		// Returns the live list. Changes made through it skip the duplicate check in
		// addMetricThreshold, and only validate catches them later.
		return metricThresholdList;
	}

	/** Appends a threshold; its display name must not be used in the group yet. */
	public void addMetricThreshold(MetricThreshold threshold) throws MetricThresholdConfigurationException {
		// Lookup is a linear scan with case-sensitive equals, so adding n thresholds one by one
		// costs quadratic time.
		if (findThresholdByDisplayName(threshold.getDisplayName()).isPresent()) {
			throw new MetricThresholdConfigurationException(
					"Duplicate threshold " + threshold.getDisplayName() + " in group " + name);
		}
		metricThresholdList.add(threshold);
	}

	/** Appends thresholds (see {@link #addMetricThreshold(MetricThreshold)}). */
	public void addMetricThresholds(Collection<MetricThreshold> thresholds)
			throws MetricThresholdConfigurationException {
		// Stops at the first duplicate. Thresholds added before it stay in the group.
		for (MetricThreshold threshold : thresholds) {
			addMetricThreshold(threshold);
		}
	}

	/** Returns the threshold with the given display name. */
	public Optional<MetricThreshold> findThresholdByDisplayName(String displayName) {
		return metricThresholdList.stream().filter(threshold -> threshold.getDisplayName().equals(displayName))
				.findFirst();
	}

	/**
	 * Moves each threshold with a preceding-threshold hint directly after that
	 * threshold (or to the beginning for {@link MetricThreshold#INSERT_AT_BEGINNING_KEY}).
	 * Hints naming unknown thresholds are ignored.
	 */
	public void reorderThresholdsBasedOnOrderHints() {
		// Iterates a snapshot because entries are moved while looping. Hints apply in the original
		// order, so a later move can split an earlier pair: with A, B (after A), D (after A) the
		// result is A, D, B.
		for (MetricThreshold threshold : new ArrayList<>(metricThresholdList)) {
			String preceding = threshold.getPrecedingThresholdDisplayName();
			if (preceding == null) {
				continue;
			}
			if (MetricThreshold.INSERT_AT_BEGINNING_KEY.equals(preceding)) {
				metricThresholdList.remove(threshold);
				metricThresholdList.add(0, threshold);
				continue;
			}
			Optional<MetricThreshold> predecessor = findThresholdByDisplayName(preceding);
			// A threshold naming itself is left in place. Removing it first would make indexOf
			// return -1 and insert it at the front.
			if (predecessor.isPresent() && predecessor.get() != threshold) {
				metricThresholdList.remove(threshold);
				// The index is taken after the removal, so it points at the predecessor's current
				// position.
				metricThresholdList.add(metricThresholdList.indexOf(predecessor.get()) + 1, threshold);
			}
		}
	}

	/** Adjusts deprecated values of the thresholds after loading. */
	public void adjustValues() {
		for (MetricThreshold threshold : metricThresholdList) {
			threshold.adjustValues();
		}
	}

	/** Validates the thresholds; display names must be unique within the group. */
	public void validate() throws MetricThresholdConfigurationException {
		// Unlike addMetricThreshold, this also catches duplicates added through the live list.
		// Each threshold is validated before its name is checked.
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold threshold : metricThresholdList) {
			threshold.validate();
			if (!displayNames.add(threshold.getDisplayName())) {
				throw new MetricThresholdConfigurationException(
						"Duplicate threshold " + threshold.getDisplayName() + " in group " + name);
			}
		}
	}
}
