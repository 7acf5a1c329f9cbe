package com.melnevo.service.metrics.schema;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Merges metric schemas (e.g. of several analysis profiles): the result holds each metric once, in the order of
 * first occurrence, with the entry of the first schema that has it.
 */
public class ComposedMetricDirectorySchema {

	/** The merged schema. */
	private final MetricDirectorySchema mergedSchema = new MetricDirectorySchema();

	/** Names of the metrics already in the merged schema. */
	private final Set<String> metricNames = new HashSet<>();

	/** Adds the metrics of the schema not yet contained. */
	public void add(MetricDirectorySchema schema) {
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			// Set.add returns false for a name already seen, so an entry with the same name from a
			// later schema is dropped. This happens even if its other fields differ, which means
			// the order of add calls decides which entry is kept.
			if (metricNames.add(entry.getName())) {
				mergedSchema.addEntry(entry);
			}
		}
	}

	/** Returns the merged schema. */
	public MetricDirectorySchema getMergedResult() {
		return mergedSchema;
	}
}
