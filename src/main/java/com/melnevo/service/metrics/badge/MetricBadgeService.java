/*
 * Serves one metric of the requested path as an SVG badge. processQuery first checks that exactly
 * one "metrics" parameter was given, then reuses the inherited metric table computation, picks the
 * row whose path equals the requested uniform path, and passes that row's first metric assessment
 * to a single static badge creator shared by all requests. A missing row and a failed template
 * read both end as internal service errors.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.table.MetricTableService;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service that creates a SVG badge for the metric of the given uniform path.
 */
@ASolmeRioService(id = "metric-badge.svg", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which creates badges for a metric with its value/assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG",
		description = "Returns a SVG badge.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "metrics", required = true,
		description = "The metric name that will be evaluated, only one is allowed.")
public class MetricBadgeService extends MetricTableService {

	/**
	 * The metric badge creator which will create the SVG file for this service.
	 */
	private static final MetricBadgeCreator METRIC_BADGE_CREATOR = new MetricBadgeCreator();

	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		// Validation runs first, so a request with zero or several metrics parameters is rejected
		// before any table is computed.
		checkQuery(query);

		List<MetricTableEntry> table = computeMetricTable(query, uniformPath, historyAccessOption);

		/**
		 * this checks if there's an entry for this uniform path. If not we should throw an exception.
		 */
		MetricTableEntry uniformPathMetricTableEntry = table.stream()
				.filter(entry -> uniformPath.equals(entry.path)).findFirst()
				.orElse(null);

		// Only a row whose path equals the requested uniform path exactly is used; if none
		// matches, the request fails as an internal error, not as a bad request.
		if (uniformPathMetricTableEntry == null) {
			throw new InternalServiceException("No metric found for uniform path \"" + uniformPath + "\"");
		}

		// Index 0 is taken because checkQuery allows exactly one metric name per request.
		MetricAssessment metricAssessment = uniformPathMetricTableEntry.metrics.get(0);

		try {
			return new HttpResult(EMimeType.SVG,
					METRIC_BADGE_CREATOR.createBadge(metricAssessment));
		} catch (IOException e) {
			// Any IOException from createBadge is reported as a template that could not be found.
			throw new InternalServiceException("Template of metric badge could not be found", e);
		}
	}

	private static void checkQuery(HttpQuery query) throws BadRequestException {
		String[] metricsParameters = query.getParameters().get("metrics");
		// For example, metrics=a&metrics=b gives a length of 2, and the message reports 2; an
		// absent parameter yields null and is reported as 0.
		if (metricsParameters == null || metricsParameters.length != 1) {
			int parameterCount = 0;
			if (metricsParameters != null) {
				parameterCount = metricsParameters.length;
			}
			throw new BadRequestException("Request had " + parameterCount + " " + "metrics"
					+ " parameters. Required is exactly one parameter!");
		}
	}

}
