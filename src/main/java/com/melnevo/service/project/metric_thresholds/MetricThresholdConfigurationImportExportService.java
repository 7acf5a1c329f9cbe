/*
 * Exports and imports metric threshold configurations as files. `process` checks the project-admin
 * permission, opens the global configuration index and dispatches by HTTP method. GET strips the
 * ".tsthresholds" suffix from the request target, looks the configuration up without merging its
 * base configurations, and returns it tagged with the current format version as a file download.
 * POST reads every uploaded part under one form parameter, creates a configuration from each, and
 * then redirects interactive clients to the threshold view.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to perform a backup and import of a metric threshold configuration.
 */
@ASolmeRioService(id = MetricThresholdConfigurationImportExportService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting metric threshold configurations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The metric thresholds as a download.", description = "Downloads the metric thresholds with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the metric thresholds page.", description = "Adds the uploaded metric thresholds from backup.") })
public class MetricThresholdConfigurationImportExportService extends SolmeRioServiceBase {

	// Used as the URL fragment in the redirect after an import, so it must match the name of the
	// threshold view on the project page.
	private static final String METRIC_THRESHOLD_CONFIGURATION_VIEW_NAME = "metric-threshold-configuration";

	/**
	 * Service name.
	 */
	public static final String SERVICE_NAME = "metric-threshold-configuration-export";

	// An upload form must send its files under exactly this multipart field name; parts under
	// other names are ignored.
	private static final String MULTIPART_DATA_PARAMETER_NAME = "metricThresholdConfigurationData";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both export and import require this permission, and it is checked before the index is
		// opened.
		getPermissions().checkAdminProjects();

		MetricThresholdConfigurationIndex metricThresholdIndex = openGlobalIndex(
				MetricThresholdConfigurationIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			return exportMetricThresholdsConfiguration(query, metricThresholdIndex);
		case POST:
			return importMetricThresholdsConfiguration(query, metricThresholdIndex);
		default:
			// Every method other than GET and POST is rejected.
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Handles a POST request
	 */
	public HttpResult importMetricThresholdsConfiguration(HttpQuery query,
			MetricThresholdConfigurationIndex metricThresholdIndex) throws ServiceException {
		// Several files may arrive under the same parameter, and each one is imported in turn; if
		// none arrive, nothing is created but the redirect still happens.
		List<LazyMultiPartContent> metricThresholdsData = HttpRequestUtils
				.getMultipartDataForParameterName(MULTIPART_DATA_PARAMETER_NAME, query);

		for (LazyMultiPartContent data : metricThresholdsData) {
			// Each part is read completely into memory and handed over as raw bytes, together with
			// the specification loader used to interpret the configuration.
			MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data.asByteArray(), metricThresholdIndex,
					getServiceInfo().getSpecificationLoader(), true);
		}

		// The fragment points the project page at the threshold configuration view, for example
		// "/project.html#metric-threshold-configuration".
		return redirectIfInteractive(query, "/project.html#" + METRIC_THRESHOLD_CONFIGURATION_VIEW_NAME);
	}

	/**
	 * Handles a GET request
	 */
	public HttpResult exportMetricThresholdsConfiguration(HttpQuery query,
			MetricThresholdConfigurationIndex metricThresholdIndex) throws StorageException, ServiceException {
		// The target may carry the download extension; for example, "Strict.tsthresholds" becomes
		// "Strict", which matches the file name produced by the download header below.
		String metricThresholdConfigurationName = StringUtils.stripSuffix(query.getTarget(), ".tsthresholds");
		// Base configurations are not merged in, so the export holds only the settings stored on
		// this configuration.
		MetricThresholdConfiguration metricThresholdConfiguration = metricThresholdIndex
				.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfigurationName);

		if (metricThresholdConfiguration == null) {
			// An unknown name is reported as a bad request that includes the name.
			throw new BadRequestException("Metric threshold configuration '" + metricThresholdConfigurationName + "' not found!");
		}
		// The configuration is wrapped with the current format version, so the version travels
		// with the exported data.
		HttpResult result = MelnevoVersionContainer.toHttpResult(metricThresholdConfiguration,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION);
		// The download is named after the configuration, with the same extension that
		// `exportMetricThresholdsConfiguration` strips from incoming targets.
		result.addFileDownloadHeader(metricThresholdConfigurationName, "tsthresholds");
		return result;
	}

}
