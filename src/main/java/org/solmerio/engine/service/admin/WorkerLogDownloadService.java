/*
 * Supplies the worker-specific pieces of a structured log download: which index to read and how
 * each entry becomes text. getLogIndex wraps the global worker log index in a filter for level and
 * project. writeShortEntry prints one summary line per run. writeDetailedEntry prints the logging
 * events belonging to that run.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.lib.commons.predicate.IPredicate;

/** Download service for worker logs. */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the worker log as a file.")
public class WorkerLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		
		// The wrapper is an anonymous subclass so that the project filter can be swapped in while
		// the index, minimum level and project still go through the base constructor.
		FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> wrapper = new FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog>(
				openGlobalIndex(WorkerLogIndex.class, null), minLogLevel, project) {
			
			@Override
			public IPredicate<ShortWorkerLog> getFilterPredicate() {
				// Uses the project parameter captured from the enclosing method, so every call to
				// getLogIndex gets a predicate for its own project.
				return LogServiceUtils.getWorkerLogProjectFilterPredicate(project);
			}
		};
		return wrapper;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortWorkerLog entry, PrintWriter writer) {
		// Fields are separated by single spaces and no newline is written, so the line ends with a
		// trailing space.
		writer.print(DATE_FORMAT.format(new Date(entry.getStartTime())) + " ");
		writer.print(entry.getProjectName() + " ");
		writer.print(entry.getTriggerName() + " ");
		writer.print(entry.getTimestamp() + " ");
		writer.print(entry.getWorkerId() + " ");
		// Duration is finish minus start, for example a start of 1000 and a finish of 1250 give
		// "took 250ms ".
		writer.print("took " + String.valueOf(entry.getFinishTime() - entry.getStartTime()) + "ms ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedWorkerLog entry, PrintWriter writer) {
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			// Each field is prefixed with two spaces, so an event prints as "  INFO   Proc   msg"
			// followed by a line break.
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getProcessorName() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}

}
