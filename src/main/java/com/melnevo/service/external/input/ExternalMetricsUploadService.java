package com.melnevo.service.external.input;

import java.io.Serializable;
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
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows uploading external metrics to Melnevo.
 */
@ASolmeRioService(id = "add-external-metrics", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading external metrics to Melnevo.")
public class ExternalMetricsUploadService extends SessionBasedExternalResultsImportServiceBase {

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException {
		String content = query.getContent();
		// An empty body is rejected before parsing, so the client gets a clear error instead of a
		// parse failure.
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		ExternalMetricsEntry[] findingData = parseObjectFromHttp(query, ExternalMetricsEntry[].class);

		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		for (ExternalMetricsEntry externalFindingFileData : findingData) {
			PairList<String, Serializable> metrics = new PairList<>();
			// A missing metrics map would cause a NullPointerException here.
			for (Map.Entry<String, Object> entry : externalFindingFileData.metrics.entrySet()) {
				// This simple cast works, since the object mapper is configured to map numbers
				// to Double and text values to String objects
				metrics.add(entry.getKey(), (Serializable) entry.getValue());
			}

			// Each entry becomes one import info that carries only its path and metrics; all other
			// fields stay null.
			ExternalAnalysisImportInfo info = new ExternalAnalysisImportInfo(externalFindingFileData.path, null, null,
					null, null, metrics, null);

			infos.add(info);
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/** JSON-bean for a single entry. */
	public static class ExternalMetricsEntry {

		/**
		 * The path of the file relative to the root of the repository. This makes the file
		 * matchable.
		 */
		private final String path;

		/**
		 * The collected metrics. The values must be numeric. The cast from a generic Object
		 * results from the JsonParser failing to know what type to instantiate it as, and
		 * therefore it just defaults to {@link Object}, which is unfortunate. A more robust
		 * solution would be to implement the value deserialization using a
		 * JsonDeserializer.
		 */
		private final Map<String, Object> metrics;

		/**
		 * Constructor.
		 */
		public ExternalMetricsEntry(String path, Map<String, Object> metrics) {
			// The map is stored as given, without copying it.
			this.path = path;
			this.metrics = metrics;
		}
	}

}
