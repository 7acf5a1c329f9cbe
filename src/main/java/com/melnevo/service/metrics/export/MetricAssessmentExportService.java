/*
 * Exports the metric assessments of a path as a CSV download. processQuery requires the
 * configurationName parameter, computes the group assessments through MetricAssessmentService, and
 * wraps them in a MetricAssessmentCsvConverter whose createCsvData method is handed to
 * CsvServiceUtils to build the HTTP result. The configuration name also forms the file name, and
 * threshold configuration errors are turned into internal service errors.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.metrics.assessment.GroupAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentService;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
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
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for the export of metric assessments as CSV.
 */
@ASolmeRioService(id = "export-metric-assessment", scope = ESolmeRioServiceScope.PROJECT,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exports the metric assessment based on a threshold configuration as CSV")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV data containing Metric Assessments",
		description = "Returns a list of metric assessments for the given uniform path")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "configurationName", required = true,
				description = "Id of the metric threshold configuration."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "baseline",
				description = "The timestamp used as baseline for trends. " +
						"(No trend will be computed if this parameter is not specified.")})
public class MetricAssessmentExportService extends ResourceServiceBase {

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
								  HistoryAccessOption historyAccessOption, boolean recursive)
			throws ServiceException, StorageException {

		// Checked before the assessment computation, so a request without a configuration name
		// stops before any assessments are computed.
		query.requireParameter("configurationName");

		try {
			List<GroupAssessment> assessmentResult = MetricAssessmentService.computeAssessmentResult(query,
					getServiceInfo(), uniformPath, historyAccessOption, getServiceInfo().getLogger());
			String thresholdConfigurationName = query.getStringParameter("configurationName");
			// For example, configurationName "Default" gives the file name "MetricsTable-Default".
			String csvFileName = "MetricsTable-" + thresholdConfigurationName;

			MetricAssessmentCsvConverter assessmentCsvConverter = new MetricAssessmentCsvConverter(assessmentResult);
			// createCsvData is passed as a method reference rather than called here, so
			// CsvServiceUtils decides when the CSV data is produced.
			return CsvServiceUtils.createCsvHttpResult(csvFileName, assessmentCsvConverter::createCsvData);
		} catch (MetricThresholdConfigurationException e) {
			// The checked threshold configuration exception is wrapped so that it leaves through
			// the ServiceException declared by processQuery.
			throw new InternalServiceException("CSV computation failed", e);
		}
	}
}
