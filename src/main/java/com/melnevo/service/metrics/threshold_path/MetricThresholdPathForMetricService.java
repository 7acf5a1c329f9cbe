/*
 * Serves the threshold time course for one metric at one path. It checks the configuration, metric
 * and path parameters and loads the named threshold configuration. It then picks the threshold in
 * that configuration that best matches the metric and path, and passes it with a timespan to
 * computeThresholdPath in the base class. When no threshold matches, the response is null. The
 * content hash adds a hash of the threshold configuration index, so a change to any configuration
 * changes the hash.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Metric threshold time course for a given metric and given metric threshold
 * configuration.
 */
@ASolmeRioService(id = "metric-threshold-path-for-metric", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "metricName", description = "The name of the metric."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "path", description = "Path without the project prefix.") })
public class MetricThresholdPathForMetricService
		extends MetricThresholdPathServiceBase {

	/**
	 * Metric name parameter.
	 */
	public static final String METRIC_NAME_PARAMETER = "metricName";

	/**
	 * Path parameter.
	 */
	public static final String PATH_PARAMETER = "path";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
                                  HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {
		// All three parameters are checked before any index is opened, so a request that lacks one
		// fails without loading anything.
		query.requireParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(METRIC_NAME_PARAMETER);
		query.requireParameter(PATH_PARAMETER);

		String thresholdConfigurationName = query
				.getStringParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		// A parameter that is present but empty gets past requireParameter, so the configuration
		// name is tested here as well.
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			throw new BadRequestException(THRESHOLD_CONFIGURATION_NAME_PARAMETER
					+ " must not be empty.");
		}
		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);

		// Loaded under the same history access option as the query, so a time-travel request sees
		// the configuration as it was at that time.
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true,
						getServiceInfo(), historyAccessOption, true);
		try {
			// The match uses the path parameter, not the uniform path of the request.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(
							thresholdConfiguration, metricName, path);

			// Comes from the history option's timestamp, or from the current time when there is
			// none.
			Date timeTravelDate = getTimeTravelDate(historyAccessOption);
			// A null result is what the caller gets when the configuration has no threshold for
			// this metric and path.
			if (!thresholdIdentifier.isPresent()) {
				return null;
			}

			// Uses the "end" parameter if it is zero or more, otherwise the time travel date.
			Date endDateOfTimespan = getEndDateOfTimespan(query,
					timeTravelDate);
			// Keeps the time travel date inside the span. Example: end=1000 and a time travel
			// timestamp of 5000 give a time travel date of 1000. Without "end", both dates are
			// equal and nothing changes.
			if(timeTravelDate.after(endDateOfTimespan)){
				timeTravelDate = endDateOfTimespan;
			}

			// The start is the "start" parameter if it is positive, otherwise the oldest timestamp
			// in the repository log.
			return computeThresholdPath(thresholdConfigurationName,
					thresholdIdentifier.get(),
					getStartDateOfTimespan(query, getServiceInfo()),
					endDateOfTimespan, timeTravelDate);
		} catch (MetricThresholdConfigurationException e) {
			// A failed threshold search is reported as an internal error rather than a bad
			// request.
			throw new InternalServiceException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		// Combines the inherited hash with the configuration index hash into one MD5 digest.
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex
						.createContentHash(getServiceInfo()));
	}
}
