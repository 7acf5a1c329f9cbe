package com.melnevo.service.external.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows uploading non-code metrics to Melnevo.
 */
@ASolmeRioService(id = "add-non-code-metrics", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading non-code metrics to Melnevo.")
public class NonCodeMetricUploadService extends SessionBasedExternalResultsImportServiceBase {

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException {
		String content = query.getContent();
		// An empty body is rejected before parsing, in the same way as the external metrics
		// upload.
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		NonCodeMetricsEntry[] nonCodeMetricEntries = parseObjectFromHttp(query, NonCodeMetricsEntry[].class);

		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		for (NonCodeMetricsEntry nonCodeMetricData : nonCodeMetricEntries) {
			// The getters fill in defaults: empty content, an empty assessment and zero time. The
			// count is passed through as given and may be null.
			ExternalProcessStepInfo processStep = new ExternalProcessStepInfo(
					nonCodeMetricData.getContent(), nonCodeMetricData.getCount(),
					nonCodeMetricData.getAssessment(), nonCodeMetricData.getTime());
			// The path is placed under the process prefix, so non-code metrics never overlap real
			// source files.
			infos.add(ExternalAnalysisImportInfo.createInfoForProcessStep(nonCodeMetricData.getUniformPath(),
					processStep));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/**
	 * A class with the same structure as {@link ExternalProcessStepInfo} but with some
	 * additional methods and appropriate field names. The class is used to call those
	 * methods and compute defaults without having to query for null-values.
	 */
	private static class NonCodeMetricsEntry {
		private String path;
		private String content;
		private Integer count;
		private Map<ETrafficLightColor, Integer> assessment;
		private Double time;

		/**
		 * Returns the content value or the empty string if it is null.
		 */
		public String getContent() {
			return StringUtils.emptyIfNull(content);
		}

		/**
		 * Returns the count passed in the service call.
		 */
		public Integer getCount() {
			return count;
		}

		/**
		 * Returns the {@link Assessment} passed in the service call. If the assessment is
		 * null it will return an empty {@link Assessment}.
		 */
		public Assessment getAssessment() {
			Assessment realAssessment = new Assessment();
			if (assessment == null) {
				return realAssessment;
			}
			// Each colour count is added as given.
			for (Map.Entry<ETrafficLightColor, Integer> entry : assessment.entrySet()) {
				realAssessment.add(entry.getKey(), entry.getValue());
			}
			return realAssessment;
		}

		/**
		 * Returns the time passed in the service call, or 0 if none was given.
		 */
		public Double getTime() {
			// A missing time counts as 0.0, so every process step carries a time value.
			if (time == null) {
				return 0.0;
			}
			return time;
		}

		/**
		 * Returns the uniform path for a given path by prepending the process prefix path
		 * from {@link ExternalProcessStepInfo}
		 */
		public String getUniformPath() {
			// Adds PROCESS_PATH_PREFIX in front of the path; a null path is handed to
			// concatenatePaths unchanged.
			return FileSystemUtils.concatenatePaths(ExternalProcessStepInfo.PROCESS_PATH_PREFIX, path);
		}

	}

}
