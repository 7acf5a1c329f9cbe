package com.melnevo.service.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Base-class for external analysis result upload services. Each call creates a session, imports the information
 * parsed from the uploaded reports into it and commits the session.
 */
@ASolmeRioServiceMethodDocs(@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads an external analysis report to Melnevo."))
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "t", required = true, description = "The timestamp for which the session should be created. This timestamp should be the timestamp from the repository for which the code was obtained. To map commits to timestamp, a client must query other services."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "adjusttimestamp", required = false, description = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp.") })
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/**
	 * The query parameter used to upload a report along with
	 * {@link ExternalReportUploadService#FORMAT_PARAMETER_NAME} so Melnevo knows whether it is a simple coverage or a
	 * JaCoCo report etc.
	 */
	public static final String REPORT_PARAMETER_NAME = "report";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission and HTTP method are checked before any session is created, so a rejected
		// request never opens a session.
		getPermissions().checkExternalAnalysisImport();
		query.checkMethod(EHttpMethod.POST);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);

		// The session must exist before parsing, because parseReports receives its artificial
		// commit.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);

		// If parsing or inserting throws, commitSession is never reached and the session stays
		// uncommitted.
		insertImportInfos(sessionIndex, session, parseReports(query, session.getArtificialCommit()));

		// The session is committed only after all parsed infos have been inserted.
		commitSession(sessionIndex, session);

		return SUCCESS;
	}

	/**
	 * This method should parse all provided reports and return the resulting import information.
	 *
	 * @param commit
	 *            the commit corresponding to the reports.
	 */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException;

	/** Extract the actual report data out of the multipart data and return it. */
	protected static List<String> extractReports(HttpQuery query) throws BadRequestException, InternalServiceException {
		List<String> reports = query.getMultiPartDataAsStrings(REPORT_PARAMETER_NAME);
		// An upload with no report parts is rejected as a bad request, so parsers always receive
		// at least one report.
		if (reports.isEmpty()) {
			throw new BadRequestException("You did not provide any coverage reports via the " + REPORT_PARAMETER_NAME
					+ " multi-part form data parameter");

		}
		return reports;
	}

}
