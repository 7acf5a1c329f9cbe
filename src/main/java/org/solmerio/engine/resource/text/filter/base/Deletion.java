package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A region of text removed by a text filter. The start offset is inclusive,
 * the end offset exclusive. A gap deletion marks text that is filtered from
 * the analysis (e.g. generated code), other deletions mark text that is
 * merely normalized away.
 */
public class Deletion implements Serializable, Comparable<Deletion> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Start offset (inclusive). */
	private final int startOffset;

	/** End offset (exclusive). */
	private final int endOffset;

	/** Whether this is a gap. */
	private final boolean isGap;

	/** Constructor. */
	public Deletion(int startOffset, int endOffset, boolean isGap) {
		// Equal start and end is allowed and means an empty deletion, which compactDeletions
		// drops.
		CCSMAssert.isTrue(startOffset <= endOffset, "Start must not be after end of deletion");
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.isGap = isGap;
	}

	/** Returns the start offset (inclusive). */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the number of deleted characters. */
	public int getLength() {
		return endOffset - startOffset;
	}

	/** Returns whether the region of the location lies completely in this deletion. */
	public boolean covers(TextRegionLocation location) {
		// The location's end is compared with "<" because this end is exclusive: deletion [10-20)
		// covers raw offsets 10..19 but not 10..20.
		return startOffset <= location.getRawStartOffset() && location.getRawEndOffset() < endOffset;
	}

	/** Orders by start offset, then end offset. */
	@Override
	public int compareTo(Deletion other) {
		if (startOffset != other.startOffset) {
			return Integer.compare(startOffset, other.startOffset);
		}
		return Integer.compare(endOffset, other.endOffset);
	}

	/**
	 * Returns the deletions sorted, with overlapping or adjacent deletions of the
	 * same gap type merged and empty deletions removed.
	 */
	public static List<Deletion> compactDeletions(Collection<Deletion> deletions) {
		List<Deletion> sorted = new ArrayList<>(deletions);
		// Sorts by compareTo, so starts are non-decreasing; the merge below only looks at the last
		// result entry and depends on this order.
		sorted.sort(null);
		List<Deletion> result = new ArrayList<>();
		for (Deletion deletion : sorted) {
			// Empty deletions are skipped so they never extend or split a neighbour.
			if (deletion.getLength() == 0) {
				continue;
			}
			Deletion last = null;
			if (!result.isEmpty()) {
				last = result.get(result.size() - 1);
			}
			// "<=" merges adjacent deletions too: [0-5) and [5-8) of the same type become [0-8).
			if (last != null && deletion.startOffset <= last.endOffset) {
				// A deletion lying completely inside the last one is absorbed and takes the last
				// one's gap flag, e.g. gap [0-10) absorbs non-gap [2-5). A partly overlapping
				// deletion of the other type is cut to start at the last end.
				if (last.isGap == deletion.isGap || deletion.endOffset <= last.endOffset) {
					result.set(result.size() - 1, new Deletion(last.startOffset,
							Math.max(last.endOffset, deletion.endOffset), last.isGap));
					continue;
				}
				// different gap type: keep the overlapping rest only
				deletion = new Deletion(last.endOffset, deletion.endOffset, deletion.isGap);
			}
			result.add(deletion);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + startOffset + "-" + endOffset + (isGap ? " gap]" : "]");
	}
}
