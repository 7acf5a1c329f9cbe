package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * Stores information on regions and their last modification dates in a version of a file. Regions are considered line
 * ranges (start-end). Regions do not overlap, so they can be ordered by their start line.
 */
public class ChangeRegions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Timestamp (in millis) when the instance was created. */
	private final long creationTimestamp;

	/** List of all regions in this file. These must be sorted by start value. */
	private final List<ChangeRegion> regions = new ArrayList<>();

	/** Constructor. */
	public ChangeRegions(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns the timestamp (in millis) when the instance was created. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the list of all regions in this file. */
	public List<ChangeRegion> getRegions() {
		// This returns the live list, so callers adding regions must re-sort before any lookup.
		return regions;
	}

	/** Sorts the change regions. */
	public void sortRegions() {
		Collections.sort(regions);
	}

	/**
	 * Replaces the contained region that has the same start and end as the new region by the new region, or throws an
	 * error if there is no such region.
	 */
	public void replaceRegion(ChangeRegion newRegion) {
		regions.set(findRegionIndex(newRegion), newRegion);
	}

	/** Finds the region or throws an error. */
	private int findRegionIndex(SimpleRegion newRegion) throws AssertionError {
		// This binary search is only valid while regions are sorted, so sortRegions must run after
		// any direct additions to the list.
		int index = Collections.binarySearch(regions, newRegion);
		CCSMAssert.isTrue(index >= 0, "Region must be contained in list!");
		// The end is checked separately, so a region found by the search but with a different end
		// is rejected.
		CCSMAssert.isTrue(regions.get(index).getEnd() == newRegion.getEnd(), "Region end values must be same!");
		return index;
	}

	/**
	 * Returns the region in this file which has the same start and end as the given region or throws an error if no
	 * such region could be found.
	 */
	public ChangeRegion findRegion(SimpleRegion region) {
		return regions.get(findRegionIndex(region));
	}

	/**
	 * Returns the maximal timestamp of a region among the regions which overlap with the given region or 0 if the region
	 * does not contain any code region.
	 */
	public long getMaximalTimestamp(int start, int end) {
		// This stays 0 if no region overlaps the given range.
		long result = 0;

		// We use the binary search result to find the first region overlapping
		// with the given (start, end) region. For a missing entry we step back
		// from the insertion point to the preceding region, which may still
		// overlap. For details, see Arrays.binarySearch.
		int i = Collections.binarySearch(regions, new SimpleRegion(start, end));
		if (i < 0) {
			// binarySearch returns -(insertionPoint) - 1 for a missing key, so -i - 2 is the index
			// just before the insertion point. For example, i = -3 gives insertion point 2 and
			// index 1. An insertion point of 0 gives -1, which is clamped to 0.
			i = Math.max(0, -i - 2);
		}

		// If the preceding region is before the start, we proceed by one region
		if (i < regions.size() && regions.get(i).getEnd() < start) {
			i++;
		}

		// Proceed until the starts are all after our end
		while (i < regions.size() && regions.get(i).getStart() <= end) {
			result = Math.max(result, regions.get(i).getLastChangeTimestamp());
			i++;
		}
		return result;
	}
}
