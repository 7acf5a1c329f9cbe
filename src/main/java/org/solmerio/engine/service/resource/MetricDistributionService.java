/*
 * Validates a metric distribution request for a project sub-tree against the metric schema of that
 * path, then delegates the work to MetricDistributionProvider. The provider reads the metric
 * directory index opened for the requested history option. The principal metric places each file
 * in a range and the listed metrics are summed per range. Every index, principal or summed, must
 * lie inside the schema and name a numeric metric, otherwise the request fails with a
 * BadRequestException before the index is opened.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.shared.EMetricValueType;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service returning the distribution of metrics for a resource sub-tree (see {@link MetricDistributionProvider}). */
@ASolmeRioService(id = "metric-distribution/", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the metric distribution for a resource sub-tree: the files are grouped "
		+ "into ranges of the principal metric and the given metrics are summed per range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDistribution", description = "Returns "
		+ "the metric distribution for the resource provided after the slash.")
@ASolmeRioServiceParameterDocs({
		// These entries only document the parameters; processQuery enforces them.
		@ASolmeRioServiceParameterDoc(name = "principal-metric-index", required = true, description = "The index "
				+ "(in the metrics schema) of the principal metric."),
		@ASolmeRioServiceParameterDoc(name = "metric-indexes", required = true, description = "A comma-separated "
				+ "list of indexes (in the metrics schema) of the metrics to sum."),
		@ASolmeRioServiceParameterDoc(name = "boundaries", required = true, description = "A comma-separated list "
				+ "of boundaries of the ranges.") })
public class MetricDistributionService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// A missing principal index defaults to -1, which checkValidDoubleMetric rejects as out of
		// range, so this parameter is effectively required.
		int principalMetricIndex = query.getIntParameter("principal-metric-index", -1);
		checkValidDoubleMetric(schema, principalMetricIndex);
		List<Integer> metricIndexes = query.getIntegerListParameter("metric-indexes");
		List<Double> boundaries = query.getDoubleListParameter("boundaries");
		// Absent lists are rejected here, even though the provider would treat null lists as
		// empty.
		if (metricIndexes == null || boundaries == null) {
			throw new BadRequestException("The parameters metric-indexes and boundaries are required.");
		}
		// Each summed metric goes through the same check as the principal one, so a single bad
		// index fails the whole request.
		for (int metricIndex : metricIndexes) {
			checkValidDoubleMetric(schema, metricIndex);
		}
		// Boundaries are passed in the order given; the provider sorts them, so 10,5 becomes 5,10,
		// giving three ranges: below 5, from 5 to below 10, and 10 or more.
		return new MetricDistributionProvider().getMetricDistributionFor(uniformPath,
				openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption),
				principalMetricIndex, metricIndexes, boundaries, getLogger());
	}

	/** Checks that the schema has a numeric metric at the given index. */
	public static void checkValidDoubleMetric(MetricDirectorySchema schema, int metricIndex)
			throws BadRequestException {
		// The range check runs before getEntry so the lookup stays within the schema; for a schema
		// of size 4 only 0 to 3 pass.
		if (metricIndex < 0 || metricIndex >= schema.size()) {
			throw new BadRequestException("Invalid metric index: " + metricIndex);
		}
		// Only NUMERIC metrics are accepted, since the provider reads values as doubles and sums
		// them.
		if (schema.getEntry(metricIndex).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Metric " + schema.getEntry(metricIndex).getName() + " is not numeric.");
		}
	}
}
