/*
 * Serves a resource's metric history as CSV text for a GET request. It turns the target into a
 * uniform path, checks read permission and reads the required list of metric indexes. It then
 * takes the trend entries from MetricHistoryService.getMetricHistory, which reads the start, end
 * and length parameters from the same query. Each entry becomes one line: the timestamp, then the
 * value at each requested index, all separated by commas.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the metric history for a resource as CSV.
 */
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource as CSV.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "text", description = "Returns the history of metric values for the resource given after the slash. "
		+ "The data is to be interpreted with respect to the metrics schema available via the metrics service. ")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricHistoryService.START_PARAMETER_NAME, description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with last available data."),
		@ASolmeRioServiceParameterDoc(name = MetricHistoryService.LENGTH_PARAMETER_NAME, description = "The maximal number of milliseconds of history to return (backwards from the end). If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited."),
		@ASolmeRioServiceParameterDoc(name = MetricHistoryCSVService.METRIC_INDEXES_PARAMETER_NAME, required = true, description = "The index of the metric in the schema for which to retrieve the history") })
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
public class MetricHistoryCSVService extends SolmeRioServiceBase {

	/** Name of the parameter with the indexes of the metric to retrieve. */
	/* package */static final String METRIC_INDEXES_PARAMETER_NAME = "metric-indexes";

	/** Separator character to separate timestamp from metric value. */
	private static final char SEPARATOR_CHARACTER = ',';

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// A trailing slash is removed after cleaning, so "a/b/" and "a/b" name the same resource.
		String uniformPath = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The permission check comes before any parameter parsing or storage access.
		getPermissions().checkRead();

		query.requireParameter(METRIC_INDEXES_PARAMETER_NAME);
		List<Integer> metricIndexes = query
				.getIntegerListParameter(METRIC_INDEXES_PARAMETER_NAME);

		// Entries arrive in the order getMetricHistory leaves them after sorting, with values at
		// the start and end boundaries added where found.
		List<MetricTrendEntry> metricHistory = MetricHistoryService
				.getMetricHistory(query, uniformPath, getProjectStorageSystem(),
						getGlobalStorageSystem());

		StringBuilder result = new StringBuilder();
		for (MetricTrendEntry entry : metricHistory) {
			result.append(entry.getTimestamp());
			// This comma is written even when no indexes were given, so an empty index list yields
			// lines like "1000,".
			result.append(SEPARATOR_CHARACTER);

			for (int i = 0; i < metricIndexes.size(); i++) {
				// Commas go only between values, so a line never ends with one.
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}
				// Values come in the order the indexes were requested. For example, indexes [2,0]
				// on values [a,b,c] at timestamp 1000 give "1000,c,a". An index outside the array
				// throws ArrayIndexOutOfBoundsException, and a null value is written as "null".
				result.append(entry.getValue()[metricIndexes.get(i)]);
			}
			result.append(StringUtils.LINE_SEPARATOR);
		}
		// There is no header row, and an empty history gives an empty body.
		return new HttpResult(EMimeType.CSV, result.toString());
	}
}
