/*
 * Sums one named metric over the individual files below a path, bucketing each file into the first
 * of several client-supplied regular expressions it matches. processQuery resolves the metric's
 * position in the schema. getMetricValues collects per-file values from the metric directory
 * index, skipping containers, incomplete entries and architecture artifact paths. buildPatterns
 * compiles the expressions, and aggregateMetricValues adds each file's value to one bucket,
 * returning a Double array aligned with the regex order.
 */
package org.solmerio.engine.service.resource;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The parameter docs reference the same constants that processQuery reads, which keeps
 * documentation and parsing in step.
 */
@ASolmeRioServiceDoc(description = "Returns a metric file distribution.")
@ASolmeRioService(id = MetricFileDistributionService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Double[]", description = "Returns the metric file distribution for the provided metric and regexes.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.METRIC_NAME_PARAMETER_NAME, description = "The name of the metric to be aggregated."),
		@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.FILE_REGEXES_PARAMETER_NAME, description = "An array of regular expressions.") })
public class MetricFileDistributionService extends ResourceServiceBase {

	public static final String SERVICE_NAME = "metric-file-distribution";

	public static final String METRIC_NAME_PARAMETER_NAME = "metric-name";
	public static final String FILE_REGEXES_PARAMETER_NAME = "file-regexes";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
					throws ServiceException, StorageException {
		// Only the metric name is mandatory; the regex parameter may be absent.
		query.requireParameter(METRIC_NAME_PARAMETER_NAME);
		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER_NAME);
		// Each value of the repeated file-regexes parameter becomes one pattern and one slot in
		// the result.
		String[] fileRegexes = query.getParameters().get(FILE_REGEXES_PARAMETER_NAME);
		// With no regexes the result is an empty array, although metric values are still read.
		if (fileRegexes == null) {
			fileRegexes = new String[0];
		}

		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// This position selects the value from each entry's value array in getMetricValues.
		int metricPosition = schema.getValuePosition(metricName);
		PairList<String, Double> metricValues = getMetricValues(uniformPath,
				historyAccessOption, metricPosition);

		// Patterns are compiled after the storage reads, so an invalid regex is reported only once
		// those reads have finished.
		return aggregateMetricValues(metricValues, buildPatterns(fileRegexes));
	}

	/** Turns the given strings containing valid regex into patterns. */
	private static List<Pattern> buildPatterns(String[] fileRegexes)
			throws InternalServiceException {
		// The first invalid expression aborts the whole request and is surfaced as an
		// InternalServiceException.
		try {
			return Arrays
					.stream(fileRegexes).map(Pattern::compile).collect(
							Collectors
									.toList());
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regular expression syntax!",
					e);
		}
	}

	/**
	 * Returns a {@link PairList} containing all file paths as keys and their
	 * respective metric values as values.
	 */
	private PairList<String, Double> getMetricValues(String uniformPath,
			HistoryAccessOption historyAccessOption,
			int metricPosition) throws StorageException {
		List<String> allSourcePaths = ArchitectureMetricsUtils
				.getArchitectureFreeSourcePaths(uniformPath,
						getProjectStorageSystem(), historyAccessOption);

		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath,
				historyAccessOption);

		// All source paths are looked up in one index call, and the result pairs each path with
		// its entry.
		PairList<String, MetricDirectoryEntry> entries = index
				.getEntriesStartingWith(
						allSourcePaths);
		PairList<String, Double> metricValues = new PairList<>();
		for (int i = 0; i < entries.size(); ++i) {
			MetricDirectoryEntry entry = entries.getSecond(i);
			// Only entries without children contribute, so each value comes from a single file
			// rather than a container.
			if (!entry.hasChildren()) {
				// Incomplete entries are logged and skipped instead of failing the request.
				if (entry.isIncomplete()) {
					getLogger().error("Encountered incomplete entry: " + entry);
				} else {
					String entryPath = entries.getFirst(i);
					if (!ArchitectureMetricsUtils
							.isArchitectureArtifactPath(entryPath)) {
						// The cast requires the chosen metric to store Double values.
						metricValues.add(entryPath,
								(Double) entry.getValue(metricPosition));
					}
				}
			}
		}

		return metricValues;
	}

	/**
	 * Given a list of uniform paths and their respective metric values, this
	 * iterates over all paths and aggregates the metric values according to
	 * whether the path matches one of the regular expressions.
	 */
	private static Double[] aggregateMetricValues(PairList<String, Double> metricValues,
			List<Pattern> patterns) {
		// Buckets start at zero, so a pattern that matches no file reports 0 rather than null.
		Double[] aggregatedValues = new Double[patterns.size()];
		Arrays.fill(aggregatedValues, 0d);

		for (int i = 0; i < metricValues.size(); ++i) {
			String uniformPath = metricValues.getFirst(i);
			// The first matching pattern wins and the break keeps each file in at most one bucket.
			// find() accepts partial matches. For example, with patterns "\.java$" and "src/", the
			// path "src/A.java" adds only to slot 0, and a path matching neither pattern is
			// dropped.
			for (int j = 0; j < patterns.size(); ++j) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					break;
				}
			}
		}

		return aggregatedValues;
	}
}
