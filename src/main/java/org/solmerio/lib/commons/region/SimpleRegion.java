package org.solmerio.lib.commons.region;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A region with inclusive start and end. The natural order compares the start only; use
 * {@link #START_AND_END_COMPARATOR} to also order by end.
 */
public class SimpleRegion implements Comparable<SimpleRegion>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders regions by start, then by end. */
	public static final Comparator<SimpleRegion> START_AND_END_COMPARATOR = Comparator
			.comparingInt(SimpleRegion::getStart).thenComparingInt(SimpleRegion::getEnd);

	/** The start (inclusive). */
	private final int start;

	/** The end (inclusive). */
	private final int end;

	/** Constructor. */
	public SimpleRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the end (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of positions in this region. */
	public int getLength() {
		// Not clamped: region 5-3 gives -1.
		return end - start + 1;
	}

	/** Compares by start only. */
	@Override
	public int compareTo(SimpleRegion other) {
		// Not consistent with equals: a TreeSet keeps only one of 1-2 and 1-5.
		return Integer.compare(start, other.start);
	}

	/** Regions are equal if they are of the same class and have the same start and end. */
	@Override
	public boolean equals(Object other) {
		// Exact class match, so a LineBasedRegion and an OffsetBasedRegion with equal bounds are
		// unequal, and the relation stays symmetric.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		SimpleRegion region = (SimpleRegion) other;
		return start == region.start && end == region.end;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return start + "-" + end;
	}
}
