package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.DetailedParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that provides the parser log for the specific project. Is only
 * Restricted by max amount of entries that can be saved in the list. Can be
 * limited to a certain amount to provide a paging-functionality.
 */
@ASolmeRioService(id = DetailedParseLogService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that provides the parser log for the specific project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list with DetailedParseLogEntry objects.", description = "List of all parser and scanner problems.")

@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = DetailedParseLogService.START_INDEX_PARAMETER, required = true, description = "The logs will start at this given index"),
		@ASolmeRioServiceParameterDoc(name = DetailedParseLogService.MAX_RESULTS_PARAMETER, required = true, description = "Limits the number of returned logs to the given number") })
public class DetailedParseLogService extends SolmeRioServiceBase {

	/** {@value #SERVICE_NAME} */
	public static final String SERVICE_NAME = "parse-log-detailed";

	/** Query parameter which defines the start index. */
	protected static final String START_INDEX_PARAMETER = "start";

	/** Query parameter which defines the maximum number of results. */
	protected static final String MAX_RESULTS_PARAMETER = "max";

	/** The default amount of parser log entries returned per page */
	private static final int DEFAULT_MAX_RESULTS = 50;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before any index is opened, so an unavailable system fails before storage is
		// touched.
		getPermissions().checkSystemStatus();
		ParseLogIndex index = openProjectIndex(ParseLogIndex.class, null);
		List<DetailedParseLogEntry> logs = index.getAllParseLogEntries();
		// Both parameters fall back to defaults when absent: start 0 and at most 50 entries.
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, DEFAULT_MAX_RESULTS);

		// Clamping both bounds to the list size keeps subList in range: with 120 entries,
		// start=100 and max=50 give 100..120, and start=500 gives an empty page instead of an
		// exception.
		int start = Math.min(startIndex, logs.size());
		// A negative start or max is not clamped, so subList can still throw; a very large start
		// plus max can overflow int and go negative.
		int end = Math.min(startIndex + maxResults, logs.size());

		// Sorting happens before slicing so that each page is cut from the same order; this sorts
		// the list returned by the index in place.
		Collections.sort(logs);
		// The page is copied out of the subList view so that only the requested entries are
		// serialized, not a view tied to the full list.
		return serializeObjectToHttp(new ArrayList<>(logs.subList(start, end)), query);
	}

}
