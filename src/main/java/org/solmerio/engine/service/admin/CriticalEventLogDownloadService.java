/*
 * Serves the critical event log as a downloadable text file for the global "event-log" service. It
 * supplies a log index wrapper that adds no filtering of its own. Each short entry is rendered as
 * a one-line summary, and each detailed entry as its logging events, one per line.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ShortCriticalEventLog;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * A service which allows downloading the critical event log.
 */
@ASolmeRioService(id = "event-log", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the critical event service log as a file.")
public class CriticalEventLogDownloadService
		extends
		StructuredLogDownloadServiceBase<ShortCriticalEventLog, DetailedServiceLog> {

	@Override
	protected FilteredLogIndexWrapperBase<ShortCriticalEventLog, DetailedServiceLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The wrapper receives minLogLevel and project, but its own predicate below accepts every
		// entry.
		return new FilteredLogIndexWrapperBase<ShortCriticalEventLog, DetailedServiceLog>(
				openGlobalIndex(CriticalEventLogIndex.class, null), minLogLevel,
				project) {
			@Override
			public IPredicate<ShortCriticalEventLog> getFilterPredicate() {
				// don't do any filtering, simply return all
				return PredicateUtils.createAllContainingPredicate();
			}
		};
	}

	@Override
	protected void writeShortEntry(ShortCriticalEventLog entry,
			PrintWriter writer) {
		// Writes the summary fields separated by single spaces and emits no line break, so the
		// line is ended by whatever writes next. The timestamp is read as milliseconds and
		// rendered through the inherited DATE_FORMAT.
		writer.print(entry.getEventMessage() + ": ");
		writer.print(DATE_FORMAT.format(new Date((entry.getTimestamp()))) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");			
	}

	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry,
			PrintWriter writer) {
		// Each event gets its own line, indented, with its level before its message; an entry with
		// no events writes nothing.
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}
}
