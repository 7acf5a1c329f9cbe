package org.solmerio.lib.commons.region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** A set of {@link Region}s, which may overlap. */
public class RegionSet extends HashSet<Region> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns whether any region of this set contains the position. */
	public boolean contains(int position) {
		for (Region region : this) {
			// A linear scan over all regions; overlapping regions are allowed.
			if (region.getStart() <= position && position <= region.getEnd()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new set covering the same positions in which overlapping and adjacent regions are merged, so the
	 * result holds as few regions as possible.
	 */
	public RegionSet createCompact() {
		List<Region> sorted = new ArrayList<>(this);
		// Sorting by start lets one pass merge everything, since a region only needs checking
		// against the running one.
		sorted.sort(Comparator.comparingInt(Region::getStart));
		RegionSet result = new RegionSet();
		Region current = null;
		for (Region region : sorted) {
			// Empty regions are dropped, so they never bridge a gap.
			if (region.getLength() == 0) {
				continue;
			}
			// The +1 also merges adjacent regions: [1-3] and [4-6] become [1-6].
			if (current != null && region.getStart() <= current.getEnd() + 1) {
				// The max keeps a longer earlier end: [1-10] and [2-3] stay [1-10].
				current = new Region(current.getStart(), Math.max(current.getEnd(), region.getEnd()));
			} else {
				if (current != null) {
					result.add(current);
				}
				current = region;
			}
		}
		if (current != null) {
			result.add(current);
		}
		return result;
	}
}
