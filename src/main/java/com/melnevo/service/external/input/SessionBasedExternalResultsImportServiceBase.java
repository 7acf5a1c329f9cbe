/*
 * Provides the shared HTTP front end of a four-step import protocol for external analysis results.
 * GET creates a session in the project's ExternalAnalysisImportSessionIndex and returns its ID,
 * PUT adds results to that open session, POST commits and closes it, and DELETE removes it
 * together with its artificial commit. Every request first passes the trace logger and the import
 * permission check, and is then dispatched on its HTTP method. Subclasses supply only
 * getImportInfos, which turns a request into ExternalAnalysisImportInfos. A PUT carrying
 * skip-session runs create, insert and commit in one call and deletes the session again if any
 * step fails.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.util.List;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ServiceTraceLogger;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all session based external results import services. Provides
 * create/insert/commit/delete methods
 */
@ASolmeRioServiceMethodDocs({
        // GET needs no session ID in the URL; PUT without skip-session, POST and DELETE read it
        // from the last part of the target.
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The session ID as PLAIN/TEXT string.", description = "This method is used to obtain a new session ID."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' if addition worked.", description = "Adds results for one or more file to the session. The body must be of type "
                + "ExternalAnalysisImportInfos. The session ID is passed as last part of the URL. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if closing the session worked.", description = "Commits and closes the given session. The session ID is passed as last part of the URL. The content of the request body is ignored."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success' if deletion worked.", description = "This method is used to delete a session in case of abortion. The session ID is passed as last part of the URL. ") })
@ASolmeRioServiceParameterDocs({
        // The t, message, partition and adjusttimestamp parameters are documented for GET only,
        // but a skip-session PUT creates its session from the same query, so they must then be
        // sent with the PUT.
        @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "t", required = true, description = "The commit for which the session should be created. This commit should be the commit from the repository for which the code was obtained. If no commit is provided, the current time will be used."),
        @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
        @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds "
                + "to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
        @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "adjusttimestamp", required = false, description = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp of the branch."),
        @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.PUT }, name = SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER, required = false, description = "If the parameter is given, no session needs to be attached and a new one is created and closed on the fly after the service call. NOTE: This means "
                + "all parameters usually used for GET request need to be specified for the request.") })
public abstract class SessionBasedExternalResultsImportServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Parameter for specifying whether to use sessions or not. */
	public static final String SKIP_SESSION_PARAMETER = "skip-session";

	/** {@link ServiceTraceLogger} */
	private static ServiceTraceLogger traceLogger = new ServiceTraceLogger();

	/** Subclasses implement this to extract the external results from the query. */
	protected abstract ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException,
			StorageException;

	// Order matters here: a non-null trace logger result ends the request before the permission
	// check and before the session index is opened, and the permission check runs before any
	// session is read or changed.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		HttpResult traceLoggerResult = traceLogger.processQuery(query, getPermissions());
		if (traceLoggerResult != null) {
			return traceLoggerResult;
		}
		getPermissions().checkExternalAnalysisImport();
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// GET and a skip-session PUT never parse a session ID, while POST and DELETE resolve it
		// before their handler runs, so a bare target fails with BadRequestException before the
		// index is touched.
		switch (query.getMethod()) {
		case GET:
			return obtainSessionId(query, sessionIndex);
		case PUT:
			return insertAnalysisResults(query, sessionIndex);
		case POST:
			return commitAnalysisResults(getSessionId(query), sessionIndex);
		case DELETE:
			return deleteAnalysisResults(getSessionId(query), sessionIndex);
		default:
			throw new InternalServiceException("Unknown/unsupported HTTP method: " + query.getMethod());
		}
	}

	/** Creates a new session and returns its ID as plain text. */
	private HttpResult obtainSessionId(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		return new HttpResult(EMimeType.PLAIN, session.getSessionId());
	}

	/** Inserts the results into an open session or, if requested, without a session. */
	private HttpResult insertAnalysisResults(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// Only the parameter's presence counts, not its value, so even an empty skip-session value
		// selects the one-shot path.
		boolean skipSession = query.getStringParameter(SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER) != null;

		if (skipSession) {
			importWithoutSession(query, sessionIndex);
		} else {
			// The session must exist and still be open before the subclass parses the body, so a
			// request to an unknown or closed session fails without any parsing.
			ExternalAnalysisSessionInfo session = getOpenSession(getSessionId(query), sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
		}
		return SUCCESS;
	}

	/** Imports external information by publishing a new artificial commit */
	private void importWithoutSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// sessionId stays null until createSession returns, so a failure while creating the
		// session leaves nothing to clean up in the catch block.
		String sessionId = null;

		try {
			ExternalAnalysisSessionInfo sessionInfo = createSession(query, sessionIndex);
			sessionId = sessionInfo.getSessionId();
			ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
			// This reuses the same open-session check as a POST, so the session is committed and
			// closed before the method returns.
			commitAnalysisResults(sessionId, sessionIndex);
		} catch (Exception e) {
			// Any failure after creation, whether in lookup, parsing, insertion or commit, deletes
			// the half-built session and its artificial commit before the original exception is
			// rethrown.
			if (sessionId != null) {
				deleteAnalysisResults(sessionId, sessionIndex);
			}
			// Rethrowing the caught Exception compiles because the try block can only throw
			// StorageException or ServiceException, which match the method's throws clause.
			throw e;
		}
	}

	/**
	 * Retrieves the open session. Error if none exists or it has been closed.
	 */
	private static ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException,
			ServiceException {
		// An unknown ID yields ServiceNotFoundException, while a known but closed session yields
		// InternalServiceException, so committing the same session twice fails on the second POST.
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId);
		if (session == null) {
			throw new ServiceNotFoundException("Unknown session ID: " + sessionId);
		}
		if (!session.isOpen()) {
			throw new InternalServiceException("Session " + sessionId + " has been closed!");
		}
		return session;
	}

	/** Commits and closes the given open session. */
	private HttpResult commitAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(sessionIndex, session);
		return SUCCESS;
	}

	/** Deletes the given session together with its artificial commit. */
	private static HttpResult deleteAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, BadRequestException {
		// Unlike getOpenSession, this does not require the session to be open, so DELETE also
		// works on an already committed session.
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId);
		if (sessionInfo == null) {
			throw new BadRequestException("Session with id '" + sessionId + "' does not exist.");
		}

		// The artificial commit is removed before the session record, because the session info is
		// the only place its descriptor is read from here.
		sessionIndex.deleteCommit(sessionInfo.getArtificialCommit());
		sessionIndex.deleteSession(sessionId);
		return SUCCESS;
	}

	/** Parses Session ID from target */
	private static String getSessionId(HttpQuery query) throws BadRequestException {
		// A target of "/abc" yields the ID "abc"; a target of "/" strips to empty and is rejected.
		String sessionId = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(sessionId)) {
			throw new BadRequestException("Session id missing!");
		}
		return sessionId;
	}

	/**
	 * Looks up the given path in the lookup index. If the lookup does not
	 * resolve to a unique path, a warning is logged in the given logger and null
	 * is returned. Hence the caller needs to make sure the returned data is
	 * handled.
	 */
	protected static String lookupPath(PathLookupIndex lookupIndex, String path, ILogger logger)
			throws StorageException {
		// Only the second element of the lookup result is used. Zero matches and two or more
		// matches are treated alike: for example, a path resolving to two locations logs both and
		// returns null.
		List<String> lookedUpLocations = lookupIndex.lookupPath(path).getSecond();
		if (lookedUpLocations.size() != 1) {
			logger.warn("Could not map path '" + path + "' to a unique melnevo path. Mapping resulted in: "
					+ StringUtils.concat(lookedUpLocations));
			return null;
		}
		return lookedUpLocations.get(0);
	}
}
