package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the metric values of the changed elements of the metrics index with the metric sources of the schema and
 * aggregates them into their containers up to the root (the empty path). Metrics with an aggregation are aggregated
 * from the children; metrics without (e.g. ratios) are computed again from the container's values. Public metrics go
 * to the metric directory index (and its trend), hidden ones to the hidden metric directory index.
 */
@ASolmeRioProcessor(description = "Updates the metric directory index from the changes of the metrics index.")
public class MetricDirectoryIndexSynchronizer extends SolmeRioProcessorBase {

	/** The metric schema index. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The metric directory index to update. */
	@ASolmeRioFieldParameter(parameter = MetricDirectoryIndex.INDEX_NAME, attribute = "rw-index", description = "The metric directory index.")
	public MetricDirectoryIndex metricDirectoryIndex;

	/** The index of the hidden metrics (may be null). */
	@ASolmeRioFieldParameter(parameter = HiddenMetricDirectoryIndex.INDEX_NAME, attribute = "rw-index", optional = true, description = "The index of the hidden metrics.")
	public HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** The trend index to update. */
	@ASolmeRioFieldParameter(parameter = "metric-trend", attribute = "rw-index", description = "The metric trend index.")
	public MetricTrendIndex trendIndex;

	/** The commit processed (may be null; then no trend is written). */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The metrics index. */
	protected MetricsIndex metricsIndex;

	/** The delta of the metrics index. */
	protected KeyDelta metricsDelta;

	/** The full schema. */
	private MetricDirectorySchema schema;

	/** The metric sources (in schema order). */
	private List<IMetricSource> sources;

	/** Whether the metric at a position is hidden. */
	private boolean[] hidden;

	/** The loaded or changed entries (full values), null for removed ones. */
	private final Map<String, MetricDirectoryEntry> entries = new HashMap<>();

	/** Sets the metrics index and its delta. */
	@ASolmeRioParameter(name = MetricsIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The metrics index and its delta.")
	public void setMetricsIndex(@ASolmeRioAttribute(name = "r-index", description = "The index.") MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta metricsDelta) {
		this.metricsIndex = metricsIndex;
		this.metricsDelta = metricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		schema = metricSchemaIndex.getSchema(false);
		sources = metricSchemaIndex.getMetricSources();
		// Merge and split depend on these flags being in the same schema order as the value
		// arrays.
		hidden = new boolean[schema.size()];
		for (int i = 0; i < hidden.length; i++) {
			hidden[i] = schema.getEntry(i).getProperties().contains(EMetricProperty.HIDDEN);
		}

		List<String> changedPaths = getChangedPaths();
		Map<Integer, List<Object>> indexValues = readIndexValues(changedPaths);
		// Containers are ordered deepest first and then by name, so each child container is
		// updated before its parent. For example, "a/b" (depth 2) comes before "a" (depth 1) and
		// "a" comes before the root "" (depth 0).
		TreeSet<String> dirtyContainers = new TreeSet<>(
				Comparator.comparingInt(MetricDirectoryIndexSynchronizer::depth).reversed()
						.thenComparing(Comparator.naturalOrder()));
		// p must match the position of the path in the lists from readIndexValues, which hold one
		// value per path in the same order.
		for (int p = 0; p < changedPaths.size(); p++) {
			String path = changedPaths.get(p);
			entries.put(path, computeElementEntry(path, p, indexValues));
			// The parent is marked even when the element was removed, so the parent can drop it as
			// a child.
			dirtyContainers.add(UniformPathUtils.getParentPath(path));
		}

		while (!dirtyContainers.isEmpty()) {
			String containerPath = dirtyContainers.pollFirst();
			updateContainer(containerPath, changedPathsBelow(containerPath));
			if (isAggregatedIntoParent(containerPath)) {
				// The parent is shallower, so it has not been polled yet. The set ignores it if it
				// is already queued.
				dirtyContainers.add(UniformPathUtils.getParentPath(containerPath));
			}
		}
		persist();
		return null;
	}

	/** Returns the paths of the elements changed in the metrics index (sorted). */
	protected List<String> getChangedPaths() {
		// Keys of different partitions for the same path collapse to one path. Deleted keys are
		// included, so those paths are recomputed as removed.
		Set<String> paths = new TreeSet<>();
		for (List<String> keys : List.of(metricsDelta.getAddedOrChangedKeysAsStrings(),
				metricsDelta.getDeletedKeysAsStrings())) {
			for (String key : keys) {
				paths.add(MetricsIndex.removePartitionPrefix(key));
			}
		}
		return new ArrayList<>(paths);
	}

	/**
	 * Reads the metrics index values of the paths for all sources reading the index (by source position; one value per
	 * path, null if missing).
	 */
	protected Map<Integer, List<Object>> readIndexValues(List<String> paths) throws StorageException {
		Map<Integer, List<Object>> result = new HashMap<>();
		for (int i = 0; i < sources.size(); i++) {
			// Only index-reading sources get an entry, keyed by their schema position.
			if (sources.get(i) instanceof IndexMetricSource) {
				String partition = ((IndexMetricSource) sources.get(i)).getMetricPartition();
				result.put(i, metricsIndex.getValues(MetricsIndex.buildPartitionAndPathList(List.of(partition), paths)));
			}
		}
		return result;
	}

	/** Computes the full entry of an element (null if it has no values in the metrics index any more). */
	private MetricDirectoryEntry computeElementEntry(String path, int pathIndex, Map<Integer, List<Object>> indexValues) {
		boolean present = false;
		for (List<Object> values : indexValues.values()) {
			// One stored value in any partition keeps the element. Values that are null everywhere
			// mean the element is removed.
			present |= values.get(pathIndex) != null;
		}
		if (!present) {
			return null;
		}
		Object[] values = new Object[schema.size()];
		for (int i = 0; i < values.length; i++) {
			Object indexValue = null;
			if (indexValues.containsKey(i)) {
				indexValue = indexValues.get(i).get(pathIndex);
			}
			// Sources run in schema order. Positions after i are still null, so a source may only
			// read earlier values.
			values[i] = sources.get(i).computeValue(values, indexValue);
		}
		return new MetricDirectoryEntry(path, values);
	}

	/** Returns whether the container's values are aggregated into its parent (true for all but the root). */
	protected boolean isAggregatedIntoParent(String containerPath) {
		// The root is the empty path, and it has no parent to aggregate into.
		return !containerPath.isEmpty();
	}

	/** Returns the changed entries that are direct children of the container. */
	private List<String> changedPathsBelow(String containerPath) {
		List<String> children = new ArrayList<>();
		for (String path : entries.keySet()) {
			// An entry is never its own child. Updated containers are also in entries, so their
			// new values reach their parent.
			if (!path.equals(containerPath) && UniformPathUtils.getParentPath(path).equals(containerPath)) {
				children.add(path);
			}
		}
		return children;
	}

	/** Updates the children of the container and computes its values again (or removes it if it has no children). */
	private void updateContainer(String containerPath, List<String> changedChildren) throws StorageException {
		MetricDirectoryEntry container = loadEntry(containerPath);
		if (container == null) {
			container = new MetricDirectoryEntry(containerPath, schema.size());
		}
		for (String child : changedChildren) {
			MetricDirectoryEntry childEntry = entries.get(child);
			if (childEntry == null) {
				// A null entry means the child was removed.
				container.getChildMetricsMap().remove(child);
			} else {
				container.insertOrUpdateChild(childEntry);
			}
		}
		// The root is kept even with no children. Other empty containers are recorded as removed,
		// and their parent later drops them.
		if (!container.hasChildren() && isAggregatedIntoParent(containerPath)) {
			entries.put(containerPath, null);
			return;
		}
		Object[] values = new Object[schema.size()];
		for (int i = 0; i < values.length; i++) {
			EAggregation aggregation = schema.getEntry(i).getAggregation();
			if (aggregation == null) {
				// Metrics without aggregation are computed again from the container's earlier
				// values, with no index value.
				values[i] = sources.get(i).computeValue(values, null);
			} else {
				// All children are aggregated, not only the changed ones, because the map also
				// holds the children that were loaded.
				values[i] = aggregate(i, aggregation, container.getChildMetricsMap().values());
			}
		}
		container.setValues(values);
		entries.put(containerPath, container);
	}

	/** Aggregates the values of the children at the position. */
	@SuppressWarnings("unchecked")
	private Object aggregate(int position, EAggregation aggregation, Iterable<Object[]> childValues) {
		// Assessment and counter set values are added into this default object in place, so it
		// must be of the same kind as the children's values.
		Object result = schema.getEntry(position).getValueType().getDefaultValue();
		for (Object[] values : childValues) {
			Object value = values[position];
			// Null child values are skipped, for example positions that were missing when the
			// stored values were merged.
			if (value == null) {
				continue;
			}
			if (value instanceof Assessment) {
				for (ETrafficLightColor color : ETrafficLightColor.values()) {
					((Assessment) result).add(color, ((Assessment) value).getColorFrequency(color));
				}
			} else if (value instanceof CounterSet) {
				CounterSet<Object> counterSet = (CounterSet<Object>) value;
				for (Object key : counterSet.getKeys()) {
					((CounterSet<Object>) result).inc(key, counterSet.getValue(key));
				}
			} else if (result instanceof Long) {
				// Long values take the maximum whatever the aggregation: children 5 and 9 give 9.
				result = Math.max((Long) result, ((Number) value).longValue());
			} else if (aggregation == EAggregation.MAX) {
				result = Math.max(IMetricSource.toDouble(result), IMetricSource.toDouble(value));
			} else {
				// Other aggregations sum as doubles: children 2 and 3.5 give 5.5.
				result = IMetricSource.toDouble(result) + IMetricSource.toDouble(value);
			}
		}
		return result;
	}

	/** Loads the full entry of a container (merged from the public and hidden index), null if it does not exist. */
	private MetricDirectoryEntry loadEntry(String path) throws StorageException {
		// Pending results win over stored ones, and a path already marked removed gives null.
		if (entries.containsKey(path)) {
			return entries.get(path);
		}
		MetricDirectoryEntry publicEntry = metricDirectoryIndex.getValue(path);
		// Without a public entry, the container is treated as new even if a hidden entry exists.
		if (publicEntry == null) {
			return null;
		}
		MetricDirectoryEntry hiddenEntry = null;
		if (hiddenMetricDirectoryIndex != null) {
			hiddenEntry = hiddenMetricDirectoryIndex.getValue(path);
		}
		Object[] hiddenContainerValues = null;
		if (hiddenEntry != null) {
			hiddenContainerValues = hiddenEntry.getValues();
		}
		MetricDirectoryEntry entry = new MetricDirectoryEntry(path, merge(publicEntry.getValues(), hiddenContainerValues));
		for (Map.Entry<String, Object[]> child : publicEntry.getChildMetricsMap().entrySet()) {
			Object[] hiddenValues = null;
			if (hiddenEntry != null) {
				hiddenValues = hiddenEntry.getChildMetricsMap().get(child.getKey());
			}
			entry.setChildMetrics(child.getKey(), merge(child.getValue(), hiddenValues));
		}
		return entry;
	}

	/** Merges public and hidden values to full values (missing ones are null). */
	private Object[] merge(Object[] publicValues, Object[] hiddenValues) {
		// Public and hidden arrays each keep their values in schema order. With schema [A, H, B]
		// and H hidden, public [a, b] and hidden [h] merge to [a, h, b].
		Object[] values = new Object[schema.size()];
		int publicIndex = 0;
		int hiddenIndex = 0;
		for (int i = 0; i < values.length; i++) {
			if (hidden[i]) {
				values[i] = valueAt(hiddenValues, hiddenIndex++);
			} else {
				values[i] = valueAt(publicValues, publicIndex++);
			}
		}
		return values;
	}

	/** Returns the value at the index or null if there is none. */
	private static Object valueAt(Object[] values, int index) {
		// Stored arrays shorter than the schema give null for the extra positions.
		if (values == null || index >= values.length) {
			return null;
		}
		return values[index];
	}

	/** Returns the public (or hidden) part of full values. */
	private Object[] split(Object[] values, boolean hiddenPart) {
		List<Object> result = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			// This is the inverse of merge: [a, h, b] splits into public [a, b] and hidden [h].
			if (hidden[i] == hiddenPart) {
				result.add(values[i]);
			}
		}
		return result.toArray();
	}

	/** Returns the public (or hidden) part of a full entry. */
	private MetricDirectoryEntry split(MetricDirectoryEntry entry, boolean hiddenPart) {
		MetricDirectoryEntry result = new MetricDirectoryEntry(entry.getUniformPath(), split(entry.getValues(), hiddenPart));
		if (entry.hasChildren()) {
			for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
				result.setChildMetrics(child.getKey(), split(child.getValue(), hiddenPart));
			}
		}
		return result;
	}

	/** Writes the changed and removed entries to the indexes and the trend. */
	private void persist() throws StorageException {
		PairList<String, MetricDirectoryEntry> publicEntries = new PairList<>();
		PairList<String, MetricDirectoryEntry> hiddenEntries = new PairList<>();
		PairList<String, Object[]> trendValues = new PairList<>();
		List<String> removed = new ArrayList<>();
		for (Map.Entry<String, MetricDirectoryEntry> entry : entries.entrySet()) {
			if (entry.getValue() == null) {
				removed.add(entry.getKey());
				continue;
			}
			MetricDirectoryEntry publicEntry = split(entry.getValue(), false);
			publicEntries.add(entry.getKey(), publicEntry);
			hiddenEntries.add(entry.getKey(), split(entry.getValue(), true));
			// Only public values go to the trend.
			trendValues.add(entry.getKey(), publicEntry.getValues());
		}
		metricDirectoryIndex.setValues(publicEntries);
		metricDirectoryIndex.removeValues(removed);
		if (hiddenMetricDirectoryIndex != null) {
			hiddenMetricDirectoryIndex.setValues(hiddenEntries);
			hiddenMetricDirectoryIndex.removeValues(removed);
		}
		// Without a commit, the directory indexes are still updated but no trend is written.
		if (commit != null) {
			trendIndex.setValues(trendValues, commit);
			trendIndex.removeValues(removed, commit);
		}
	}

	/** Returns the depth of the path (0 for the root). */
	private static int depth(String path) {
		if (path.isEmpty()) {
			return 0;
		}
		// The depth is the number of path segments, so "a/b" gives 2.
		return UniformPathUtils.splitPath(path).length;
	}
}
