package org.solmerio.engine.index.process;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * The index types used for process artifacts (e.g. build or review steps
 * uploaded by external tools). They are the index types of code, opened under
 * "process-..." names.
 */
public class ProcessArtifactIndexes {

	/** Index type of the process artifacts ("process-artifacts"). */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** Index type of the process artifact directories ("process-dir"). */
	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Index type of the process metrics ("process-metrics"). */
	public static final Class<MetricsIndex> PROCESS_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Index type of the process metric schema ("process-metric-schema"). */
	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Index type of the aggregated process metrics ("process-metrics-dir"). */
	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Index type of the process metric trend ("process-metric-trend"). */
	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;
}
