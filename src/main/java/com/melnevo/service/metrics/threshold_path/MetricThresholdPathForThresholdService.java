/*
 * Serves the threshold time course for a threshold named directly by its group and display name,
 * without searching for a best match. It requires the configuration, group name and display name
 * parameters. It builds a MetricThresholdIdentifier from the two names and passes it with the
 * timespan to computeThresholdPath in the base class. Unlike the per-metric service, it does not
 * load the configuration itself. It also does not pull the time travel date back to the end of the
 * span, so a date after an explicit end is passed on unchanged.
 */
package com.melnevo.service.metrics.threshold_path;

import java.util.Date;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for fetching the metric threshold time course of a given threshold.
 */
@ASolmeRioService(id = "metric-threshold-path-for-threshold", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "thresholdGroupName", description = "Threshold group name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "thresholdDisplayName", description = "Threshold display name.", required = true) })
public class MetricThresholdPathForThresholdService extends
		MetricThresholdPathServiceBase {

	/**
	 * Threshold group name parameter.
	 */
	public static final String THRESHOLD_GROUP_NAME_PARAMETER = "thresholdGroupName";
	/**
	 * Threshold display name parameter.
	 */
	public static final String THRESHOLD_DISPLAY_NAME_PARAMETER = "thresholdDisplayName";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
                                  HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {
		// Only presence is checked. Empty values are passed on to the time course computation as
		// they are.
		query.requireParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		String thresholdConfigurationName = query
				.getStringParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		String thresholdGroupName = query
				.getStringParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		String thresholdDisplayName = query
				.getStringParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);
		// The history option's timestamp, or the current time. It also becomes the end of the span
		// when "end" is absent.
		Date timeTravelDate = getTimeTravelDate(historyAccessOption);

		// The start falls back to the oldest repository log timestamp when "start" is missing or
		// not positive. A configuration error during the computation comes back as an internal
		// service error.
		return computeThresholdPath(thresholdConfigurationName,
				new MetricThresholdIdentifier(thresholdGroupName,
						thresholdDisplayName),
				getStartDateOfTimespan(query, getServiceInfo()),
				getEndDateOfTimespan(query, timeTravelDate), timeTravelDate);
	}

}
