package org.solmerio.lib.commons.diff;

import java.util.List;

/**
 * Describes the differences between a left and a right text, as produced by one differ. Regions are stored as flat
 * lists of pairs (start, end), the start being inclusive and the end exclusive, so an empty region (start = end)
 * marks the place where the other side has additional content. Line regions use 1-based line numbers, character
 * regions 0-based offsets.
 */
public class DiffDescription {

	/** Name of the differ that created this description. */
	private final String name;

	/** Changed line regions of the left text. */
	private final List<Integer> leftChangeLines;

	/** Changed line regions of the right text, each one aligned with the same region on the left. */
	private final List<Integer> rightChangeLines;

	/** Changed character regions of the left text. */
	private final List<Integer> leftChangeRegions;

	/** Changed character regions of the right text, each one aligned with the same region on the left. */
	private final List<Integer> rightChangeRegions;

	/** Constructor. */
	public DiffDescription(String name, List<Integer> leftChangeLines, List<Integer> rightChangeLines,
			List<Integer> leftChangeRegions, List<Integer> rightChangeRegions) {
		this.name = name;
		this.leftChangeLines = leftChangeLines;
		this.rightChangeLines = rightChangeLines;
		this.leftChangeRegions = leftChangeRegions;
		this.rightChangeRegions = rightChangeRegions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + ": lines " + leftChangeLines + " / " + rightChangeLines + ", offsets " + leftChangeRegions
				+ " / " + rightChangeRegions;
	}
}
