package org.solmerio.engine.service.base;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Keeps a trace of the last queries of a service for debugging (e.g. of
 * upload clients). A GET query with the parameter "trace" returns the trace
 * (users that may view the system status only) instead of being processed.
 */
public class ServiceTraceLogger {

	/** Name of the parameter requesting the trace. */
	private static final String TRACE_PARAMETER = "trace";

	/** Maximal number of traced queries. */
	private static final int MAX_ENTRIES = 100;

	/** The traced queries, latest last. */
	private final Deque<String> entries = new ArrayDeque<>();

	/**
	 * Returns the trace if the query requests it, otherwise records the
	 * query and returns null, so that it is processed normally.
	 */
	public HttpResult processQuery(HttpQuery query, ServicePermissions permissions)
			throws ServiceException, StorageException {
		// Trace requests are answered before recording, so reading the trace never adds to it.
		if (query.getMethod() == EHttpMethod.GET && query.getParameters().containsKey(TRACE_PARAMETER)) {
			permissions.checkSystemStatus();
			// Reading is locked as well, because ArrayDeque is not thread-safe and other queries
			// may be recorded meanwhile.
			synchronized (entries) {
				return new HttpResult(EMimeType.PLAIN, String.join("\n", entries));
			}
		}
		StringBuilder entry = new StringBuilder();
		entry.append(DateUtils.getNow()).append(' ').append(query.getMethod()).append(' ').append(query.getTarget());
		for (Map.Entry<String, String[]> parameter : query.getParameters().entrySet()) {
			entry.append(' ').append(parameter.getKey()).append('=').append(String.join(",", parameter.getValue()));
		}
		// Only the content length is recorded, never the content itself.
		if (query.getContent() != null) {
			entry.append(" (content: ").append(query.getContent().length()).append(" characters)");
		}
		entry.append(" (parts: ").append(query.getMultipartData().size()).append(')');
		synchronized (entries) {
			entries.addLast(entry.toString());
			// Keeps at most 100 entries; the 101st pushes out the oldest.
			if (entries.size() > MAX_ENTRIES) {
				entries.removeFirst();
			}
		}
		return null;
	}
}
