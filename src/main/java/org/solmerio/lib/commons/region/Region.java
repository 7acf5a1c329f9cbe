package org.solmerio.lib.commons.region;

import java.io.Serializable;

/** An immutable region given by a start and an end position, both inclusive. */
public class Region implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The start position (inclusive). */
	private final int start;

	/** The end position (inclusive). */
	private final int end;

	/** Constructor. */
	public Region(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start position (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the end position (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of positions in this region (0 for an empty region). */
	public int getLength() {
		// An end before the start gives 0, not a negative count: [3-5] has 3 positions, [5-4] has
		// none.
		return Math.max(0, end - start + 1);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Region)) {
			return false;
		}
		Region region = (Region) other;
		return start == region.start && end == region.end;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses both fields, matching equals.
		return 31 * start + end;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
