package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;

/**
 * Base class for services that print structured events in a textual form.
 */
public abstract class StructuredLogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends LogDownloadServiceBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> {

	/** Print a short log entry in textual form. */
	protected abstract void writeShortEntry(SHORT_LOG_ENTRY entry, PrintWriter writer);

	/** Print a detailed log entry in textual form. */
	protected abstract void writeDetailedEntry(DETAILED_LOG_ENTRY entry, PrintWriter writer);

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries) throws StorageException {

		// Entries are written in list order, each short line directly followed by its details
		// block.
		for (SHORT_LOG_ENTRY entry : logEntries) {
			writeShortEntry(entry, writer);
			writer.println();

			// Details are looked up by timestamp alone, so short entries sharing a timestamp print
			// the same details.
			DETAILED_LOG_ENTRY details = index.getDetailedLog(entry.getTimestamp());
			// Null means there are no details. Then only the short line is written, with no blank
			// line after it.
			if (details != null) {
				writeDetailedEntry(details, writer);
				writer.println();
			}
		}
	}

}
