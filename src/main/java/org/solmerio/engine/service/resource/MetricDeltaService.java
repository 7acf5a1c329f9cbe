package org.solmerio.engine.service.resource;

import java.io.Serializable;
import java.util.ArrayList;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * This service determines a metric delta for a given project / path / time range
 * and returns it as serialized {@link ArrayList} of objects (corresponding to
 * the entries in the {@link MetricDirectorySchema}). For each metric, the
 * delta determined depends on the value type of its schema entry:
 * <ul>
 * <li><b>NUMERIC</b> metrics: endValue - startValue</li>
 * <li><b>ASSESSMENT</b> metrics: returns an {@link AssessmentDelta} value
 * containing the delta for each {@link ETrafficLightColor}. This value may be an
 * (empty) default value if the assessment value is <code>null</code></li>
 * <li><b>TIMESTAMP</b> metrics: Since timestamps cannot be meaningfully
 * subtracted, the maximum of the two timestamps will be returned</li>
 * <li>
 * <b>other</b> metrics: For other types, no meaningful delta can be determined
 * from the two values. Thus, a <code>null</code> value is returned.
 * </li>
 * </ul>
 */
@ASolmeRioService(id = "metric-delta", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides a metric delta (i.e. the changes in metric values) for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<MetricDeltaValue>", description = "Returns a list of metric delta values. This list may contain null entries for metrics for which no meaningful delta can be determined")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	/**
	 * An empty assessment to fall back onto if an actual assessment is not
	 * available.
	 */
	private static final Assessment EMPTY_ASSESSMENT = new Assessment();

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException {

		// The schema comes from the end commit, read on its branch at its timestamp, and both entries are
		// interpreted against it.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, end);

		// read end and start values
		MetricDirectoryIndex endIndex = openIndex(end, uniformPath);
		MetricDirectoryEntry endMetrics = endIndex
				.getValue(uniformPath);
		// A path missing at the end commit is replaced by a fresh entry for the schema, so a path
		// present at only one commit still produces deltas.
		if (endMetrics == null) {
			endMetrics = new MetricDirectoryEntry(uniformPath, schema);
		}
		MetricDirectoryIndex startIndex = openIndex(start, uniformPath);
		MetricDirectoryEntry startMetrics = startIndex
				.getValue(uniformPath);
		if (startMetrics == null) {
			startMetrics = new MetricDirectoryEntry(uniformPath, schema);
		}

		return determineDelta(schema, endMetrics, startMetrics);
	}

	/**
	 * Calculate differences of metrics.
	 */
	private static ArrayList<MetricDeltaValue> determineDelta(
			MetricDirectorySchema schema, MetricDirectoryEntry endMetrics,
			MetricDirectoryEntry startMetrics) {
		ArrayList<MetricDeltaValue> result = new ArrayList<MetricDeltaValue>();

		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();

		// The loop is bounded by the start values. The end values and the schema must have an
		// entry for every index of it.
		for (int i = 0; i < startValues.length; i++) {
			Object value1 = startValues[i];
			Object value2 = endValues[i];

			// Here value1 is the start value and value2 the end value, and every delta is computed
			// as end minus start.
			switch (schema.getEntry(i).getValueType()) {
			case NUMERIC:
				processNumericDelta(value1, value2, result);
				break;

			case ASSESSMENT:
				processAssessmentDelta(value1, value2, result);
				break;

			case TIMESTAMP:
				// Timestamps are not subtracted; the later one is kept and null counts as 0. For
				// example, start 100 and end null gives 100.
				result.add(new MetricDeltaValue(
						Math.max(getValueNullSafe((Long) value2, 0L),
								getValueNullSafe((Long) value1, 0L))));
				break;

			default:
				// in this case, absolute values cannot be meaningfully
				// subtracted from each other.
				result.add(new MetricDeltaValue(null));
				break;
			}
		}
		return result;
	}

	/**
	 * Adds the numeric delta between two numeric values to the given result
	 * list.
	 */
	private static void processNumericDelta(Object value1, Object value2,
			ArrayList<MetricDeltaValue> result) {
		// A null value counts as 0, so start 3.0 and end null gives -3.0. NUMERIC values must be
		// Doubles for this cast.
		Double diff = getValueNullSafe((Double) value2, 0.0)
				- getValueNullSafe((Double) value1, 0.0);
		result.add(new MetricDeltaValue(diff));
	}

	/**
	 * Adds the assessment (i.e. difference of traffic color frequencies) between
	 * two Assessment values to the given result list.
	 */
	private static void processAssessmentDelta(Object value1, Object value2,
			ArrayList<MetricDeltaValue> result) {
		// A missing assessment falls back to the shared EMPTY_ASSESSMENT, which is only read here.
		Assessment assessment1 = getValueNullSafe((Assessment) value1,
				EMPTY_ASSESSMENT);
		Assessment assessment2 = getValueNullSafe((Assessment) value2,
				EMPTY_ASSESSMENT);

		// determine difference of traffic color frequencies
		AssessmentDelta delta = new AssessmentDelta();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			// For example, 5 green at the start and 2 at the end gives a green delta of -3.
			delta.setDelta(color, assessment2.getColorFrequency(color)
					- assessment1.getColorFrequency(color));
		}

		result.add(new MetricDeltaValue(delta));
	}

	/**
	 * Returns the metric directory schema of the given uniformpath in the given
	 * commit.
	 */
	private MetricDirectorySchema getMetricDirectorySchema(
			String uniformPath, CommitDescriptor commit)
					throws StorageException {
		// Like openIndex, this read uses the commit's branch and timestamp.
		return ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/**
	 * Returns the given value if it is not <code>null</code> and the given
	 * default value if it is <code>null</code>.
	 */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null) {
			return value;
		}
		return valueIfNull;
	}

	/**
	 * Returns the metrics directory index for the given path at the given
	 * commit.
	 *
	 * @throws StorageException
	 *             if the index cannot be opened.
	 */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit, String uniformPath)
			throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		// Process artifact paths are stored in a separate index type under a different name.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return getProjectStorageSystem()
					.openProjectIndex(
							ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
							"process-metrics-dir", historyAccess);
		}
		// Both commits are read with their own branch and timestamp.
		return getProjectStorageSystem().openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);
	}

	/**
	 * Single metric delta value. This is basically a wrapper for the object.
	 */
	public static class MetricDeltaValue implements Serializable {

		/** Version {@link #serialVersionUID} */
		private static final long serialVersionUID = 1L;

		/**
		 * Diff of the two values, null if a difference does not make sense for
		 * the evaluated values. Either {@link Double}, {@link Long},
		 * {@link AssessmentDelta} or <code>null</code>.
		 */
		private final Object diff;

		/** Constructor. */
		public MetricDeltaValue(Object diff) {
			this.diff = diff;
		}

		public Object getDiff() {
			return diff;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "diff: " + diff;
		}
	}

	/**
	 * Delta of an assessment value. This basically contains (green/yellow/...)
	 * frequency deltas. The delta can have negative values.
	 */
	public static class AssessmentDelta implements Serializable {

		/** Version {@link #serialVersionUID} */
		private static final long serialVersionUID = 1L;

		/** The deltas per color. */
		private final int[] deltas = new int[ETrafficLightColor.values().length];

		/** Set the delta for the given color. */
		public void setDelta(ETrafficLightColor color, int delta) {
			// Slots are indexed by ordinal, and the array holds one per color. A color that is
			// never set keeps a delta of 0.
			deltas[color.ordinal()] = delta;
		}
	}

}
