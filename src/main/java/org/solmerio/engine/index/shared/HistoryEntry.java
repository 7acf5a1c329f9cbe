package org.solmerio.engine.index.shared;

/** A value of a historized entry together with the timestamp it was written at. */
public class HistoryEntry<T> {

	/** The timestamp. */
	private final long timestamp;

	/** The value. */
	private final T value;

	/** Constructor. */
	public HistoryEntry(long timestamp, T value) {
		// Neither the timestamp nor the value is checked, and a null value is kept as is.
		this.timestamp = timestamp;
		this.value = value;
	}

	/** Returns the value. */
	public T getValue() {
		return value;
	}
}
