package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** This service returns metric hotspots for a resource sub-tree. */
@ASolmeRioService(id = "metric-hotspots/", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns metric hotspots for a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricDirectoryEntry>", description = "Returns the metric hotspots for the resource provided after the slash."
        + " Hotspots are determined using the aggregation information of the metric."
        + " A parameter allows to control how many results are returned."
        + " The result is determined by ranking all elements with regards to each individual metric"
        + " and computing an overall ranking by equally weighting each metric rank.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = MetricHotspotService.METRIC_INDEXES_PARAMETER, required = true, description = "A comma-separated list of indexes (in the metrics schema) "
                + "denoting the metrics for which to compute the metric " + "distribution."),
        @ASolmeRioServiceParameterDoc(name = MetricHotspotService.NUM_RESULTS_PARAMETER, required = true, description = "An integer denoting the number of hotspots to return."),
        @ASolmeRioServiceParameterDoc(name = MetricHotspotService.SCORE_CUTOFF, required = true, description = "A float denoting the score at which to perform a cutoff (i.e. files with "
                + "this score or higher will no longer be displayed)") })
public class MetricHotspotService extends ResourceServiceBase {

	/** The metric indexes parameter name. */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/** The number of results parameter name. */
	public static final String NUM_RESULTS_PARAMETER = "num-results";

	/** The score cutoff name */
	public static final String SCORE_CUTOFF = "score-cutoff";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {
		// Open metric directory index
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath,
				historyAccessOption);

		// Parse parameters
		query.requireParameter(METRIC_INDEXES_PARAMETER);
		// Each parameter must be present before it is read below, so a missing value fails with a
		// clear error instead of a default or an empty list.
		query.requireParameter(NUM_RESULTS_PARAMETER);
		query.requireParameter(SCORE_CUTOFF);
		List<Integer> metricIndexes = query
				.getIntegerListParameter(METRIC_INDEXES_PARAMETER);
		// The -1 default is never used because the parameter is required just above.
		int numResults = query.getIntParameter(NUM_RESULTS_PARAMETER, -1);
		// Only the first element of the list is used as the cutoff, so any further comma-separated
		// values are ignored.
		double scoreCutoff = query.getDoubleListParameter(SCORE_CUTOFF).get(0);

		// Obtain current schema
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		// Obtain request metrics
		List<MetricDirectoryEntry> leafEntries = MetricServiceUtil
				.extractCompleteLeaves(index.getEntriesStartingWith(uniformPath)
						.extractSecondList(), getLogger());

		// In case we are not looking at architecture metrics, we want to filter
		// out architecture metrics from our list of metrics.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// This drops architecture entries only when the queried path is outside the
			// architecture tree. Queries rooted at an architecture path keep them.
			leafEntries = CollectionUtils.filter(leafEntries,
					e -> !ArchitectureMetricsUtils
							.isArchitectureArtifactPath(e.getUniformPath()));
		}

		// An empty leaf list returns early, so determineHotspots never works with minima and
		// maxima over zero entries.
		if (leafEntries.isEmpty()) {
			return new ArrayList<MetricDirectoryEntry>();
		}

		return determineHotspots(metricIndexes, numResults, scoreCutoff,
				leafEntries, schema);
	}

	/**
	 * Determine hotspots. First, minima and maxima are calculated for each
	 * metric, which is then used to create a (scored) sorted list of hotspots.
	 */
	private static ArrayList<ScoredMetricDirectoryEntry> determineHotspots(
			List<Integer> metricIndexes, int numResults, double scoreCutoff,
			List<MetricDirectoryEntry> entries, MetricDirectorySchema schema)
			throws ServiceException {
		// Calculate min and max values for each metric
		double[] minima = new double[schema.size()];
		// The arrays are sized to the whole schema so a metric index can address them directly.
		// Slots for metrics that were not requested stay at 0 and are never read.
		double[] maxima = new double[schema.size()];

		for (int index : metricIndexes) {
			// The sentinels start inverted so the first entry's value replaces both of them. For
			// values 3, 7 and 5 this gives a min of 3 and a max of 7.
			minima[index] = Double.MAX_VALUE;
			maxima[index] = -Double.MAX_VALUE;

			for (MetricDirectoryEntry entry : entries) {
				double doubleValue = entry.getDoubleValue(index);
				minima[index] = Math.min(minima[index], doubleValue);
				maxima[index] = Math.max(maxima[index], doubleValue);
			}
		}

		// Each entry's score is the sum of per-metric scores in the range 0 to 1, so it lies
		// between 0 and the number of requested metrics. Lower means worse.
		ArrayList<ScoredMetricDirectoryEntry> scoredEntries = new ArrayList<ScoredMetricDirectoryEntry>();
		for (MetricDirectoryEntry entry : entries) {
			double score = 0;
			for (int index : metricIndexes) {
				MetricDirectorySchemaEntry schemaEntry = schema
						.getEntry(index);
				// The type check runs inside the entry loop, so a non-numeric metric fails the
				// whole request on the first entry.
				if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
					throw new InternalServiceException(
							"Hotspots cannot be determined for non-numeric metric "
									+ schemaEntry);
				}
				Double doubleValue = entry.getDoubleValue(index);
				score += computeScore(minima[index], maxima[index],
						doubleValue, schemaEntry);
			}
			// Only entries strictly below the cutoff are kept. Since low scores are bad, this
			// keeps the hotspots and drops the better files.
			if (score < scoreCutoff) {
				scoredEntries.add(new ScoredMetricDirectoryEntry(entry, score));
			}
		}

		// Sorting is ascending, so the worst entries come first and survive the truncation.
		return sortAndTruncateEntries(numResults, scoredEntries);
	}

	/**
	 * Compute score based on relative ranking
	 * 
	 * @param min
	 *            the minimum value of the metric
	 * @param max
	 *            the maximum value of the metric
	 * @param value
	 *            the actual value we are computing the score for
	 * @param schemaEntry
	 *            the schema entry we are computing the score for
	 * @return the computed score, between 0 and 1, where 0 is the worst score
	 */
	private static double computeScore(double min, double max,
			Double value,
			MetricDirectorySchemaEntry schemaEntry) {
		// Scores are min-max normalized. With min 2, max 10 and value 4 the result is 0.25 for
		// LOW_IS_BAD and 0.75 otherwise.
		double range = max - min;
		// If all entries share one value, there is no spread, so each gets 0 for this metric
		// instead of dividing by zero.
		if (range == 0) {
			return 0;
		}
		if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
			return (value - min) / range;
		}
		return (max - value) / range;
	}

	/**
	 * Sort the entries by score and truncate the entries
	 * 
	 * @param numResults
	 *            the number of results to truncate to
	 * @param entries
	 *            the entries to sort and truncate
	 */
	private static ArrayList<ScoredMetricDirectoryEntry> sortAndTruncateEntries(
			int numResults, List<ScoredMetricDirectoryEntry> entries) {
		// The sort relies on ScoredMetricDirectoryEntry.compareTo, so the entries must all be of
		// that type.
		List<ScoredMetricDirectoryEntry> sortedEntries = CollectionUtils
				.sort(entries);
		// The list is truncated to numResults after sorting, so the highest-ranked entries are the
		// ones kept.
		CollectionUtils.truncateEnd(sortedEntries, numResults);
		return new ArrayList<ScoredMetricDirectoryEntry>(sortedEntries);
	}

	/** A {@link MetricDirectoryEntry} with a computed score */
	public static class ScoredMetricDirectoryEntry extends
			MetricDirectoryEntry {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** Computed score */
		private final Double score;

		/**
		 * Constructor based on a simple {@link MetricDirectoryEntry} and an
		 * additional score
		 */
		public ScoredMetricDirectoryEntry(MetricDirectoryEntry entry,
				Double score) {
			// The scored entry keeps the source entry's path and values, so it serializes like a
			// plain entry plus its score.
			super(entry.getUniformPath(), entry.getValues());

			// Copy the child metrics of the given entry.
			if (entry.hasChildren()) {
				for (String key : entry.getChildMetricsMap().keySet()) {
					setChildMetrics(key, entry.getChildMetricsMap().get(key));
				}
			}

			this.score = score;
		}

		/** Return the computed score */
		public Double getScore() {
			return score;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(MetricDirectoryEntry other) {
			// This cast throws ClassCastException if it is compared with a plain
			// MetricDirectoryEntry. Equal scores fall back to the uniform path, so the order is
			// deterministic.
			int comparisonResult = getScore().compareTo(
					((ScoredMetricDirectoryEntry) other).getScore());
			if (comparisonResult == 0) {
				return getUniformPath().compareTo(other.getUniformPath());
			}
			return comparisonResult;
		}
	}
}
