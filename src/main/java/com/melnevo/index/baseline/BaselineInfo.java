package com.melnevo.index.baseline;

import java.io.Serializable;

/** A named point in time (e.g. a release) against which findings and changes can be compared. */
public class BaselineInfo implements Serializable {

	/**
	 * Changing this value makes baseline values already stored by serialization unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the baseline. */
	private String name;

	/** The description of the baseline. */
	private String description;

	/** The timestamp of the baseline. */
	private long timestamp;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}
}
