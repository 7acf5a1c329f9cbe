/*
 * Serves a project's architecture dependency data as an XML finding report offered as a file
 * download. If the dependencies index is missing, process answers with an empty report. Otherwise
 * the base-class handling runs, and processQuery builds the report from either the type index or
 * the path index, depending on the types flag. Every result goes through serializeReport, so empty
 * and filled reports share the same MIME type and download name.
 */
package org.solmerio.engine.service.architecture;

import java.io.ByteArrayOutputStream;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.xml.FindingReportIO;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencyReportUtils;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Reports all types/files and dependencies found by the architecture analysis.
 * 
 */
@ASolmeRioService(id = "dependency-report.xml", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service returns XML file containing all types/files and dependencies found by the architecture analysis")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "An XML file", description = "Returns types/files and dependencies as XML.")
public class DependencyReportService extends DependencyServiceBase {

	/**
	 * {@inheritDoc}
	 * <p>
	 * In case no index file exists, we return an empty report.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// An empty report is still a valid XML download, so clients get the same format whether or
		// not the analysis has produced data.
		if (!projectIndexExists("dependencies")) {
			return serializeReport(new FindingReport());
		}
		return super.process(query);
	}

	/** Process the query. */
	@Override
	protected HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types)
					throws StorageException {
		if (types) {
			// With types set, the report covers type-level dependencies; the path index is
			// ignored.
			return serializeReport(DependencyReportUtils.buildDependencyReport(typeDependencyIndex));
		}
		// Without types, the report is built from file path dependencies instead.
		return serializeReport(DependencyReportUtils.buildDependencyReport(pathDependencyIndex));
	}

	/** Serialize the given {@link FindingReport}. */
	private HttpResult serializeReport(FindingReport report) {
		// The report is written fully into memory and then becomes the response body as one byte
		// array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FindingReportIO.writeReport(report, out);

		HttpResult result = new HttpResult(EMimeType.XML, out.toByteArray());
		// The download name carries the project name, so for a project "alpha" the name is
		// "dependency-report-alpha" with extension "xml".
		result.addFileDownloadHeader("dependency-report-" + getServiceInfo().getProjectName(), "xml");

		return result;
	}

}
