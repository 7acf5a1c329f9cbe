/*
 * Restricts the base metric directory update to architecture paths, taking changed paths from the
 * architecture metrics delta and index values from the architecture metrics index. The base class
 * drives the flow; this subclass only replaces where paths and index values come from and where
 * upward aggregation stops. Any value missing for an architecture path is filled from the value of
 * its source file, found by removing the architecture prefix.
 */
package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Computes the metric directory entries of the architecture paths of the architecture metrics index. Values missing
 * in the architecture metrics index are taken from the metrics of the source file. The architecture root is not
 * aggregated into the project root.
 */
@ASolmeRioProcessor(description = "Updates the architecture part of the metric directory index.")
public class ArchitectureMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizer {

	/** The architecture metrics index. */
	private MetricsIndex architectureMetricsIndex;

	/** The delta of the architecture metrics index. */
	private KeyDelta architectureMetricsDelta;

	/** Sets the architecture metrics index and its delta. */
	@ASolmeRioParameter(name = "architecture-metrics", minOccurrences = 1, maxOccurrences = 1, description = "The architecture metrics index and its delta.")
	public void setArchitectureMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") MetricsIndex architectureMetricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta architectureMetricsDelta) {
		this.architectureMetricsIndex = architectureMetricsIndex;
		this.architectureMetricsDelta = architectureMetricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getChangedPaths() {
		// A sorted set merges the keys of every partition and of both added and deleted lists, so
		// each artifact path appears once, in order.
		Set<String> paths = new TreeSet<>();
		for (List<String> keys : List.of(architectureMetricsDelta.getAddedOrChangedKeysAsStrings(),
				architectureMetricsDelta.getDeletedKeysAsStrings())) {
			for (String key : keys) {
				String path = MetricsIndex.removePartitionPrefix(key);
				if (ArchitectureMetricsUtils.isArchitectureArtifactPath(path)) {
					paths.add(path);
				}
			}
		}
		return new ArrayList<>(paths);
	}

	/** {@inheritDoc} */
	@Override
	protected Map<Integer, List<Object>> readIndexValues(List<String> paths) throws StorageException {
		// The base reader always reads from the metricsIndex field, so the field is swapped for
		// the architecture index for one call and restored before the source-file read.
		MetricsIndex sourceMetricsIndex = metricsIndex;
		metricsIndex = architectureMetricsIndex;
		Map<Integer, List<Object>> architectureValues = super.readIndexValues(paths);
		metricsIndex = sourceMetricsIndex;
		List<String> sourcePaths = new ArrayList<>();
		for (String path : paths) {
			// Source paths keep the order of paths, so index i refers to the same element in both
			// result lists.
			sourcePaths.add(ArchitectureMetricsUtils.removeArchitecturePathPrefix(path));
		}
		Map<Integer, List<Object>> sourceValues = super.readIndexValues(sourcePaths);
		Map<Integer, List<Object>> result = new HashMap<>();
		// Both maps come from the same sources, so they share their positions. Example: an
		// architecture value null with a source value of 12.0 yields 12.0; if both are null it
		// stays null.
		for (Integer position : architectureValues.keySet()) {
			List<Object> values = new ArrayList<>(architectureValues.get(position));
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) == null) {
					values.set(i, sourceValues.get(position).get(i));
				}
			}
			result.put(position, values);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAggregatedIntoParent(String containerPath) {
		// Stopping at the architecture root ends the upward loop there, so the project root is
		// never recomputed from architecture entries.
		return super.isAggregatedIntoParent(containerPath)
				&& !containerPath.equals(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
	}
}
