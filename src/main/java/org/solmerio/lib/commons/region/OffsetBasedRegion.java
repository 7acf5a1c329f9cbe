package org.solmerio.lib.commons.region;

/** A region of character offsets in a text (start and end inclusive). */
public class OffsetBasedRegion extends SimpleRegion {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OffsetBasedRegion(int startOffset, int endOffset) {
		super(startOffset, endOffset);
	}

	/** Returns whether this region and the other one share at least one offset. */
	public boolean overlaps(OffsetBasedRegion other) {
		// Inclusive ends: [0-4] and [4-9] overlap at offset 4, but [0-3] and [4-9] do not.
		return getStart() <= other.getEnd() && other.getStart() <= getEnd();
	}
}
