package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The schema of the metric values stored in {@link MetricDirectoryEntry}s: the
 * entry at position i describes the value at position i.
 */
public class MetricDirectorySchema implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The entries in value order. */
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/** Appends an entry. */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		// Positions follow insertion order, and appending leaves existing positions unchanged.
		// Entries built earlier are shorter and read the new position as missing through
		// getValueOrDefault.
		entries.add(entry);
	}

	/** Returns the entries. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the entry at the given position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		return entries.get(position);
	}

	/** Returns the number of entries. */
	public int size() {
		return entries.size();
	}

	/** Returns the position of the metric with the given name or -1 if unknown. */
	public int getValuePosition(String metricName) {
		for (int i = 0; i < entries.size(); ++i) {
			// Names are matched exactly. If two entries share a name, the first position wins.
			if (entries.get(i).getName().equals(metricName)) {
				return i;
			}
		}
		// getValueOrDefault also accepts -1 and returns the default for it.
		return -1;
	}
}
