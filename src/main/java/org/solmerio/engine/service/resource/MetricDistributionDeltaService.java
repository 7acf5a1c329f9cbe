/*
 * Computes how a set of metric deltas between two commits is distributed over value ranges for a
 * resource subtree. processQuery receives the path and the start and end commits from its base
 * class. It reads the metric schema at the end commit and opens the metric directory index once
 * per commit. It then validates the principal metric index against that schema, parses the
 * metric-index and boundary lists, and hands everything to a fresh MetricDistributionProvider,
 * which builds the returned table.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service returning a metric distribution with deltas.
 */
@ASolmeRioService(id = "metric-distribution-delta/", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns metrics distribution with deltas"
		+ " for a resource sub-tree. A metric distribution delta can basically be"
		+ " thought of as a table which describes the distribution of the delta"
		+ " for a set of specified metrics with respect to a selected metric delta"
		+ " (called 'principal metric delta') according to a set of given ranges"
		+ " (which are consecutive intervals based on a set of given boundaries).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDistributonWithDelta", description = "Returns the metric distribution and deltas for the"
		+ " resource provided after the slash.")
@ASolmeRioServiceParameterDocs({
		// These parameter names must match the strings read in processQuery, or the documentation
		// and the actual parsing drift apart.
		@ASolmeRioServiceParameterDoc(name = "principal-metric-index", required = true, description = "The"
				+ " index (in the metrics schema) of the principal metric delta."),
		@ASolmeRioServiceParameterDoc(name = "metric-indexes", required = true, description = "A"
				+ " comma-separated list of indexes (in the metrics schema) denoting the"
				+ " metric deltas for which to compute the metric delta distribution."),
		@ASolmeRioServiceParameterDoc(name = "boundaries", required = true, description = "A"
				+ " comma-separated list of boundaries for the desired distribution intervals.") })
public class MetricDistributionDeltaService
		extends TimeRangeResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceException {

		// The schema is read at the end commit's branch and timestamp, like the two indexes below.
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(), HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));

		// Each index is read at its own commit's branch and timestamp, so the provider compares
		// two snapshots of the same path.
		MetricDirectoryIndex endIndex = openIndex(end, uniformPath);
		MetricDirectoryIndex startIndex = openIndex(start, uniformPath);

		// A missing parameter yields -1, which is not rejected here but passed on to the validity
		// check below.
		int principalMetricIndex = query.getIntParameter(
				"principal-metric-index",
				-1);
		// The check runs against the schema read at the end commit, so the principal index must
		// denote a double metric as of that commit.
		MetricDistributionService.checkValidDoubleMetric(schema,
				principalMetricIndex);

		// These indexes are not validated in this method and go to the provider as parsed.
		List<Integer> metricIndexes = query
				.getIntegerListParameter("metric-indexes");

		// Per the service description, consecutive boundaries delimit the intervals of the
		// distribution.
		List<Double> boundaries = query.getDoubleListParameter(
				"boundaries");

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		// The start index is passed before the end index, and the logger lets the provider report
		// problems without failing the request itself.
		return metricDistributionProvider.getMetricDistributonWithDeltaFor(
				uniformPath, startIndex, endIndex, principalMetricIndex,
				metricIndexes, boundaries, getLogger());
	}

	/**
	 * Returns the metrics directory index for the given path at the given
	 * commit.
	 * 
	 * @throws StorageException
	 *             if the index cannot be opened.
	 */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit,
			String uniformPath) throws StorageException {
		// This is the same branch-and-timestamp read used for the schema in processQuery, so
		// schema and index describe the same state.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(
				commit.getBranchName(), commit.getTimestamp());

		// Unlike the delta service's own helper, this one delegates the choice of index to
		// ResourceServiceBase instead of branching on process artifact paths.
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccess);
	}

}
