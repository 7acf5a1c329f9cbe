package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.logging.ILogger;

/** Utility class for metric services. */
public class MetricServiceUtil {

	/** Filters all {@link MetricDirectoryEntry} with incomplete metric values */
	public static List<MetricDirectoryEntry> filterIncompleteEntries(
			List<MetricDirectoryEntry> entries, ILogger logger) {
		List<MetricDirectoryEntry> result = new ArrayList<MetricDirectoryEntry>();

		// Collect the result
		boolean missingEntryWasLogged = false;
		for (MetricDirectoryEntry entry : entries) {
			// Incomplete entries are always dropped, whether a logger is given or not.
			if (entry.isIncomplete()) {
				// A null logger turns off logging entirely. Otherwise only the first incomplete
				// entry is reported, which keeps the log short for large trees.
				if (!missingEntryWasLogged && logger != null) {
					// Log an error only for the first incomplete entry found.
					logger.error("Encountered incomplete entry: "
							+ entry.getUniformPath());
					missingEntryWasLogged = true;
				}
			} else {
				result.add(entry);
			}
		}

		return result;
	}

	/**
	 * Extract all the leaf entries from a list of metric directory entries.
	 * Any incomplete entries are removed (see
	 * {@link #filterIncompleteEntries(List, ILogger)}).
	 */
	public static List<MetricDirectoryEntry> extractCompleteLeaves(
			List<MetricDirectoryEntry> entries, ILogger logger) {
		List<MetricDirectoryEntry> leaves = new ArrayList<MetricDirectoryEntry>();
		// Iterate over the elements to extract only leaves
		for (MetricDirectoryEntry entry : entries) {
			// If this entry is a leaf
			if (!entry.hasChildren()) {
				// Only entries without children are kept, so directory aggregates do not compete
				// with files in the ranking.
				leaves.add(entry);
			}
		}

		// If we received an incomplete index entry, we do not want to include
		// this.
		return filterIncompleteEntries(leaves, logger);
	}
}
