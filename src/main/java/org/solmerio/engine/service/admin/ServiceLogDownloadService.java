/*
 * Renders the global service log as text for download. StructuredLogDownloadServiceBase walks the
 * filtered short entries and calls writeShortEntry for each one. It then looks up the detailed
 * entry by the same timestamp and calls writeDetailedEntry when one exists. getLogIndex supplies
 * those entries, restricted by the minimum log level and project it is given.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.lib.commons.predicate.IPredicate;

@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the service log as a file.")
public class ServiceLogDownloadService
		extends StructuredLogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException {

		// The anonymous subclass wraps the global ServiceLogIndex, and its predicate reads the
		// wrapper's project field, so the filter narrows entries to the requested project.
		FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog> wrapper = new FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog>(
				openGlobalIndex(ServiceLogIndex.class, null), minLogLevel, project) {

			@Override
			public IPredicate<ShortServiceLog> getFilterPredicate() {
				return LogServiceUtils.getServiceLogProjectFilterPredicate(this.project);
			}
		};

		return wrapper;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortServiceLog entry, PrintWriter writer) {
		// The fields are space-separated on one line and end with a trailing space; the base class
		// ends the line after this call returns.
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry, PrintWriter writer) {
		// Each logging event becomes its own indented line with its level and message. An entry
		// with no events writes nothing here, but the base class still adds an empty line.
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}
}
