/*
 * Serves entries of the detailed worker log from the global worker log index. It first checks the
 * system status permission. A target starting with "error-messages/" (after any leading slash)
 * gets a plain-text reply of that entry's error events, one per line. Any other target is handed
 * to the inherited processing.
 */
package org.solmerio.engine.service.timestamped;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Services to access detailed log messages for workers.
 */

@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed worker log.")
public class WorkerDetailedLogService
		extends DetailedLogServiceBase<DetailedWorkerLog> {

	/** Resource for extracting all error messages. */
	public static final String ERROR_MESSAGES = "error-messages/";

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedWorkerLog> getIndex()
			throws StorageException {
		return openGlobalIndex(WorkerLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// This runs before the branch, so both the error-message path and the inherited path need
		// this check to pass.
		getPermissions().checkSystemStatus();

		LogIndexBase<? extends ShortLogEntryBase, DetailedWorkerLog> index = getIndex();

		// Stripping the leading slash lets "/error-messages/42" and "error-messages/42" both match
		// the prefix.
		String target = StringUtils.stripPrefix(query.getTarget(), "/");
		if (!target.startsWith(ERROR_MESSAGES)) {
			return super.process(query);
		}

		// Only the text after the prefix picks the entry, for example "42" from
		// "error-messages/42".
		DetailedWorkerLog detailedLogEntry = getDetailedLogEntry(index,
				StringUtils.stripPrefix(target, ERROR_MESSAGES));
		// Only events whose level equals ERROR are kept. An entry with no error events gives an
		// empty list.
		List<String> errorMessages = detailedLogEntry.getLoggingEvents()
				.stream()
				.filter(event -> ELogLevel.ERROR.equals(event.getLevel()))
				.map(LoggingEventTransport::toString)
				.collect(Collectors.toList());
		// The messages are joined with newlines, so no error events give an empty text body.
		return createTextResult(StringUtils.concat(errorMessages, "\n"));
	}
}
