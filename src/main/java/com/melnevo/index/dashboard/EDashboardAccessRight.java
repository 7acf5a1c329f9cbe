package com.melnevo.index.dashboard;

/** Access rights that can be granted on a dashboard. */
public enum EDashboardAccessRight {

	/** The dashboard may be viewed. */
	READ,

	/** The dashboard may be viewed and changed. */
	READ_WRITE;

	/** Returns whether this right includes the given one. */
	public boolean includes(EDashboardAccessRight other) {
		// READ_WRITE includes every right, while READ includes only READ, so
		// READ.includes(READ_WRITE) is false.
		return this == READ_WRITE || other == READ;
	}
}
