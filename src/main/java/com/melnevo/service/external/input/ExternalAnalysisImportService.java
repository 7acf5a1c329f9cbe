/*
 * Provides the step of the generic external-analysis import service that turns an uploaded request
 * into ExternalAnalysisImportInfos. Session creation, upload and commit are left to
 * SessionBasedExternalResultsImportServiceBase.
 */
package com.melnevo.service.external.input;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Service for importing external analysis results.
 */
@ASolmeRioService(id = "external-analysis", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing external analysis results. To use this service, a client first obtains a session ID by using the GET method. "
		+ "Next the client uploads one or more results using the PUT method. Finally, the session is closed using the POST method. "
		+ "To delete/abort a pending session, use DELETE.")
public class ExternalAnalysisImportService extends SessionBasedExternalResultsImportServiceBase {

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException {
		// Binds the whole request body to ExternalAnalysisImportInfos without extra checks, so
		// clients send JSON already shaped like that type.
		return parseObjectFromHttp(query, ExternalAnalysisImportInfos.class);
	}

}
