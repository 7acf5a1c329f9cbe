package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Description of an external metric: its id, analysis group and schema entry. */
public class MetricSchemaChangeEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the metric. */
	private String metricId;

	/** The analysis group the metric belongs to. */
	private String analysisGroup;

	/** The schema entry of the metric. */
	private MetricDirectorySchemaEntry metricDirectoryEntry;

	/** Returns the id of the metric. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the analysis group. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the schema entry. */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDirectoryEntry;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Without a schema entry the name prints as "null", e.g. "m1 (null, group g)"; a null id
		// or group prints the same way.
		String name = null;
		if (metricDirectoryEntry != null) {
			name = metricDirectoryEntry.getName();
		}
		return metricId + " (" + name + ", group " + analysisGroup + ")";
	}
}
