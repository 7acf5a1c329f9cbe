package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;

/**
 * Base class for all downloads of (log) files that allow specifying limit
 * criteria like log level or amount of elements.
 * 
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file.", description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(name = LogDownloadServiceBase.MAX_RESULTS_PARAMETER, description = "The maximum number of log entries to retrieve. It is highly recommended to set this parameter."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.PROJECT_PARAMETER, description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false) })
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** Name of the project parameter. */
	static final String PROJECT_PARAMETER = "project";

	/** Name of the maximum result parameter. */
	static final String MAX_RESULTS_PARAMETER = "max-results";

	/** The default initial start interval is one hour (in milliseconds). */
	private static final long DEFAULT_START_INTERVAL = 3600000L;

	/** Date format used in output. */
	protected final static DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		getPermissions().checkSystemStatus();

		ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
		String project = LogServiceUtils.getProject(query);
		// A missing max-results gives -1, which means all entries. A value of 0 yields an empty
		// list.
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);
		String resultString = getEntriesAsString(minLogLevel, project,
				maxResults);

		HttpResult result = new HttpResult(EMimeType.PLAIN, resultString);
		result.addFileDownloadHeader();
		return result;
	}

	/**
	 * Returns the log entries rendered as a string. A maximum of -1 retrieves
	 * all entries.
	 */
	public String getEntriesAsString(ELogLevel minLogLevel, String project,
			int maxResults) throws StorageException {
		// We should be able to get the required number of log entries by only
		// accessing a small interval below the current time.
		// The interval is doubled until enough results are available or no
		// more results can be found
		FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = getLogIndex(
				minLogLevel, project);
		List<SHORT_LOG_ENTRY> logEntries;
		// The -1 path reads the whole time range in one call and skips sortAndTruncateResult.
		// These entries come back in index order, unsorted.
		if (maxResults == -1) {
			logEntries = new ArrayList<SHORT_LOG_ENTRY>();
			addAllEntries(index, Long.MAX_VALUE, 0, logEntries);
		} else {
			logEntries = getEntries(index, maxResults);
		}

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		writeEntries(index, writer, logEntries);

		writer.flush();
		return out.toString();
	}

	/** Get a limited list of entries from the provided index. */
	private List<SHORT_LOG_ENTRY> getEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			int maxResults) throws StorageException {

		// Windows grow backwards from now. Example: [now-1h, now], then [now-3h, now-1h], then
		// [now-7h, now-3h], covering 1, 3, 7, 15 hours in total.
		long interval = DEFAULT_START_INTERVAL;
		long upper = System.currentTimeMillis();
		long lower = Math.max(0, upper - interval);
		List<SHORT_LOG_ENTRY> result = new ArrayList<SHORT_LOG_ENTRY>();
		addAllEntries(index, upper, lower, result);

		// Stops once enough entries are collected or the window has reached time 0. Because the
		// interval doubles, only a few dozen rounds can happen before that.
		while (result.size() < maxResults && lower > 0) {
			upper = lower;
			interval = interval * 2;
			lower = Math.max(0, lower - interval);

			addAllEntries(index, upper, lower, result);
		}

		// Whole windows are added, so the list can exceed maxResults until it is truncated here.
		return sortAndTruncateResult(result, maxResults);
	}

	/** Adds all entries to the given result list. */
	private void addAllEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			long upper, long lower, List<SHORT_LOG_ENTRY> result)
			throws StorageException {
		// The index takes the lower bound first, the reverse of this method's parameter order.
		result.addAll(index.getEntries(lower, upper));
	}

	/** Sorts and truncates the result list. */
	private List<SHORT_LOG_ENTRY> sortAndTruncateResult(
			List<SHORT_LOG_ENTRY> result, int maxResults) {
		// Sorting uses the entries' natural order. Truncation keeps the last maxResults in that
		// order, returned as a subList view of the list.
		Collections.sort(result);

		if (result.size() > maxResults) {
			result = result.subList(result.size() - maxResults, result.size());
		}
		return result;
	}

	/**
	 * Render the provided entries in a human-readable form.
	 */
	protected abstract void writeEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries)
			throws StorageException;

	/** Returns the log index. */
	protected abstract FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException;
}
