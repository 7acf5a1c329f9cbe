/*
 * Mirrors file metric values onto architecture artifact paths, keeping the architecture metrics
 * index in step with two deltas: the file metrics and the file-to-architecture mapping. process
 * picks the partitions and files to touch. copyValues writes each file's raw value under every
 * artifact path the mapping gives it, and getArtifactPaths resolves deleted files to the artifact
 * entries to drop. Any mapping change, even a lone deletion, widens the run to every partition and
 * every mapped file, after first wiping all architecture entries in those partitions.
 */
package com.melnevo.index.architecture.metrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Copies the metric values of source files to their architecture artifact
 * paths (see {@link MetricsToArchitectureMetricsMappingIndex}), so metrics can
 * be aggregated along the architecture components.
 */
@ASolmeRioProcessor(description = "Copies file metrics to the architecture components of the files.")
public class ArchitectureMetricsIndexSynchronizer extends SolmeRioProcessorBase {

	/** The file metrics. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "r-index", description = "The file metrics.")
	public MetricsIndex metricsIndex;

	/** The delta of the file metrics. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "delta", description = "The delta of the file metrics.")
	public KeyDelta metricsChanges;

	/** The mapping of files to architecture paths. */
	@ASolmeRioFieldParameter(parameter = "metrics-to-architecture-metrics-mapping", attribute = "r-index", description = "The mapping.")
	public MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/** The delta of the mapping. */
	@ASolmeRioFieldParameter(parameter = "metrics-to-architecture-metrics-mapping", attribute = "delta", description = "The delta of the mapping.")
	public KeyDelta mappingChanges;

	/** The architecture metrics to write. */
	@ASolmeRioFieldParameter(parameter = "architecture-metrics", attribute = "rw-index", description = "The architecture metrics.")
	public MetricsIndex architectureMetricsIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Both metric deltas are grouped by partition, so each partition can be handled on its own
		// in the loop below.
		ListMap<String, String> changedPathsByPartition = MetricsIndex.convertKeys(metricsChanges.getAddedOrChangedKeysAsStrings());
		ListMap<String, String> deletedPathsByPartition = MetricsIndex.convertKeys(metricsChanges.getDeletedKeysAsStrings());
		Set<String> partitions = new HashSet<>(changedPathsByPartition.getKeys());
		partitions.addAll(deletedPathsByPartition.getKeys());
		List<String> remappedFiles = mappingChanges.getAddedOrChangedKeysAsStrings();
		// An incremental update cannot follow a mapping change, since an artifact path a file no
		// longer maps to would keep its old copy; so entries under the architecture root are
		// removed and rebuilt from all mapped files.
		if (!remappedFiles.isEmpty() || !mappingChanges.getDeletedKeysAsStrings().isEmpty()) {
			// the architecture metrics of all partitions are rebuilt from all mapped files
			partitions.addAll(metricsIndex.getPartitions());
			remappedFiles = mappingIndex.getAllKeys();
			architectureMetricsIndex.removeKeysStartingWith(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES,
					partitions.toArray(new String[0]));
		}
		for (String partition : partitions) {
			// Without mapping changes remappedFiles is the delta's empty key list, so only files
			// with changed metrics are copied; the set merges a file that is both remapped and
			// changed into one entry.
			Set<String> files = new HashSet<>(remappedFiles);
			if (changedPathsByPartition.containsCollection(partition)) {
				files.addAll(changedPathsByPartition.getCollection(partition));
			}
			// The set becomes a list because copyValues pairs its lookups with the files by
			// position.
			copyValues(partition, new ArrayList<>(files));
			// Artifact paths of deleted files come from the mapping index; a deleted file with no
			// mapping entry removes nothing.
			if (deletedPathsByPartition.containsCollection(partition)) {
				architectureMetricsIndex.removeEntries(getArtifactPaths(deletedPathsByPartition.getCollection(partition)),
						partition);
			}
		}
		return null;
	}

	/** Copies the values of the files in the partition to their artifact paths. */
	private void copyValues(String partition, List<String> files) throws SolmeRioException {
		// Both lookups are read by index i, one entry per file in file order, and a null in either
		// skips that file. Example: file a mapped to [x, y] with value v adds (x, v) and (y, v).
		List<ArrayList<String>> mappings = mappingIndex.getValues(files);
		List<byte[]> values = metricsIndex.getRawValues(MetricsIndex
				.buildPartitionAndPathList(List.of(partition), files));
		PairList<String, byte[]> architectureValues = new PairList<>();
		for (int i = 0; i < files.size(); i++) {
			if (mappings.get(i) != null && values.get(i) != null) {
				for (String artifactPath : mappings.get(i)) {
					architectureValues.add(artifactPath, values.get(i));
				}
			}
		}
		architectureMetricsIndex.setRawValues(architectureValues, partition);
	}

	/** Returns the artifact paths of the files. */
	private List<String> getArtifactPaths(List<String> files) throws SolmeRioException {
		List<String> artifactPaths = new ArrayList<>();
		// Files absent from the mapping give null and are skipped, so the result may be empty.
		for (ArrayList<String> mapping : mappingIndex.getValues(files)) {
			if (mapping != null) {
				artifactPaths.addAll(mapping);
			}
		}
		return artifactPaths;
	}
}
