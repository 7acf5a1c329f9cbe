package com.melnevo.index.code_change;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A region of a file (character offsets) with the timestamp of its last essential change. */
public class ChangeRegion extends OffsetBasedRegion {

	private static final long serialVersionUID = 1L;

	/** Timestamp of the last change. */
	private long lastChangeTimestamp;

	/** Constructor. */
	public ChangeRegion(int start, int end, long lastChangeTimestamp) {
		super(start, end);
		// The timestamp is the only field this class can change after construction, through
		// setLastChangeTimestamp.
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Returns the timestamp of the last change. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Sets the timestamp of the last change. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		this.lastChangeTimestamp = lastChangeTimestamp;
	}
}
