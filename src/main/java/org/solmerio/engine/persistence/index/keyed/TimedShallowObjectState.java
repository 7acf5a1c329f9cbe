package org.solmerio.engine.persistence.index.keyed;

import java.util.List;

/**
 * The history of selected attribute values of one keyed object: the timestamps of its versions (ascending) and the
 * values per version. The state can be frozen at a point in time, selecting the version valid then.
 */
public class TimedShallowObjectState {

	/** The id of the object. */
	private final String id;

	/** The timestamps of the versions, ascending. */
	private final List<Long> timestamps;

	/** The attribute values of each version. */
	private final List<String[]> values;

	/** The version selected by {@link #freezeAt(long)}; -1 if none. */
	private int frozenVersion;

	/** Constructor. The state is frozen at the newest version. */
	public TimedShallowObjectState(String id, List<Long> timestamps, List<String[]> values) {
		this.id = id;
		// The lists are kept as given, so getTimestamps returns the same list.
		this.timestamps = timestamps;
		this.values = values;
		// An empty history gives -1, so no version is selected.
		this.frozenVersion = timestamps.size() - 1;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the timestamps of the versions. */
	public List<Long> getTimestamps() {
		return timestamps;
	}

	/** Selects the newest version not after the timestamp (none if the object did not exist then). */
	public void freezeAt(long timestamp) {
		frozenVersion = -1;
		// Relies on ascending timestamps; a version at exactly the timestamp counts, and a
		// timestamp before the first version leaves -1.
		while (frozenVersion + 1 < timestamps.size() && timestamps.get(frozenVersion + 1) <= timestamp) {
			frozenVersion++;
		}
	}

	/** Returns the value with the index in the selected version; null if no version is selected. */
	public String getFrozenValue(int index) {
		if (frozenVersion < 0) {
			return null;
		}
		// The index follows the attribute order of the query that built this state.
		return values.get(frozenVersion)[index];
	}

	/** Returns whether the selected version has a value that is not null. */
	public boolean hasNonNullFrozenValue() {
		if (frozenVersion < 0) {
			return false;
		}
		// True as soon as any attribute of the selected version is set.
		for (String value : values.get(frozenVersion)) {
			if (value != null) {
				return true;
			}
		}
		return false;
	}
}
