package com.melnevo.service.metrics.assessment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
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
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Metric assessment service that returns a metric assessment list for a given path and a given metric threshold
 * configuration as specified in the mandatory <code>configurationName</code> parameter. The optional
 * <code>baseline</code> parameter gives the timestamp used as baseline for computing trends. When the baseline
 * parameter is missing, no trend is computed.
 */
@ASolmeRioService(id = "metric-assessment", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides a list of metrics and their assessment for a given path and threshold configuration")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List of Assessments of Metric Threshold Groups", description = "Returns a list of assessments for the given uniform path")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName", description = "Id of the metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "baseline", description = "The timestamp used as baseline for trends. If this parameter is missing, no trend is computed.") })
public class MetricAssessmentService extends ResourceServiceBase {

	/** Parameter used to determine the {@link org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration} */
	public static final String THRESHOLD_CONFIGURATION_PARAMETER = "configurationName";

	/** Parameter used to get the baseline */
	public static final String BASELINE_PARAMETER = "baseline";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption hao, boolean recursive)
			throws ServiceException, StorageException {
		// Fails the request early when the configuration name is absent, before any storage
		// access.
		query.requireParameter(THRESHOLD_CONFIGURATION_PARAMETER);
		return serializeObjectToHttp(computeAssessmentResultAndHandleFailures(query,uniformPath, hao), query);
	}

	// Holds a path together with its group assessments.
	private static final class UniformPathWithResult {
		private final String uniformPath;
		private final List<GroupAssessment> groups;

		public UniformPathWithResult(String uniformPath, List<GroupAssessment> groups) {
			this.uniformPath = uniformPath;
			this.groups = groups;
		}
	}

	/**
	 * Computes the assessment result and handles configuration failures gracefully in sidebar
	 *
	 * @throws ServiceException if the configuration yields a faulty definition and is not the sidebar default configuration. In this case an {@link InternalServiceException} wrapping the {@link MetricThresholdConfigurationException} is thrown.
	 */
	protected List<GroupAssessment> computeAssessmentResultAndHandleFailures(HttpQuery query, String uniformPath,
																   HistoryAccessOption hao) throws BadRequestException, ServiceException, StorageException {
		try {
			return computeAssessmentResult(query, getServiceInfo(), uniformPath, hao, getServiceInfo().getLogger());
		} catch (MetricThresholdConfigurationException e) {
			return handleMetricThresholdConfigurationException(query, e);
		}
	}

	private List<GroupAssessment> handleMetricThresholdConfigurationException(HttpQuery query,
																   MetricThresholdConfigurationException exception) throws ServiceException {
		// Only the configuration named exactly "Sidebar Default" gets the lenient path: the
		// failure is logged and an empty list returned so the view still loads; any other name
		// turns into an internal service error.
		if ("Sidebar Default".equals(query.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER))) {
			getLogger().error("Sidebar assessment computation failed", exception);
			return Collections.emptyList();
		} else {
			throw new InternalServiceException(exception);
		}
	}

	/**
	 * Computes assessments based on threshold configurations.
	 *
	 * @param query
	 *            the query to be processed
	 * @param storageInfo
	 *            the storage that will be used
	 * @param uniformPath
	 *            the path to build the assessment for
	 * @param hao
	 *            the hao to access the storage
	 * @param logger
	 *            the logger to be used
	 * @return a list of {@link GroupAssessment}s
	 * @throws BadRequestException
	 *             if a parameter is invalid or a threshold cannot be evaluated
	 * @throws ServiceException
	 *             if the assessment cannot be computed
	 * @throws StorageException
	 *             if accessing the storage fails
	 * @throws MetricThresholdConfigurationException if the configuration cannot be handled by our capabilities
	 */
	public static List<GroupAssessment> computeAssessmentResult(HttpQuery query, IStorageInfo storageInfo,
			String uniformPath, HistoryAccessOption hao, ILogger logger)
			throws BadRequestException, ServiceException, StorageException, MetricThresholdConfigurationException {

		String thresholdConfigurationName = query.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER);
		HistoryAccessOption baselineHistoryOption = retrieveBaselineHistoryAccessOption(query, hao);
		// Thresholds are chosen for the timestamp of the current query, or the present time when
		// it has none, not for the baseline time.
		Date evaluationDate = new Date(hao.getTimestampOrNow());

		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName,
				evaluationDate, storageInfo, logger);

		return assessmentComputation.computeAssessment(uniformPath,hao, baselineHistoryOption);
	}

	private static HistoryAccessOption retrieveBaselineHistoryAccessOption(HttpQuery query, HistoryAccessOption hao)
			throws BadRequestException {
		final long baselineTimestamp = query.getLongParameter(BASELINE_PARAMETER, -1);
		// Zero, negative or missing baseline values (default -1) all mean "no baseline" and give a
		// null option.
		if (baselineTimestamp <= 0) {
			return null;
		}
		// The baseline is read on the same branch as the current query, only at the given
		// timestamp.
		return HistoryAccessOption.readTimestamp(hao.getBranchName(), baselineTimestamp);
	}

	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		// The threshold configuration index contributes to the hash, so cached responses change
		// when threshold configurations change, not only when the query does.
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}
}
