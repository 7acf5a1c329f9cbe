package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Base class for objects identified by a timestamp; ordered by timestamp. */
public abstract class TimestampedObjectBase implements Comparable<TimestampedObjectBase>, Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp. */
	private long timestamp;

	/** Constructor. */
	protected TimestampedObjectBase(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		// Changing the timestamp changes compareTo results, so an object must not be changed while
		// it sits in a sorted collection.
		this.timestamp = timestamp;
	}

	/** Compares by timestamp. */
	@Override
	public int compareTo(TimestampedObjectBase other) {
		// Long.compare cannot overflow, unlike subtracting two long timestamps and casting the
		// result to int.
		return Long.compare(timestamp, other.timestamp);
	}
}
