package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/** Utility class for filtering findings based on deletions performed by a text filter. */
public class FindingsDeletionFilterUtils {

	/**
	 * Filters the given findings based on the list of {@link Deletion}s. If a finding is fully covered by at least one of
	 * the deletions, it will be not part of the returned list.
	 */
	public static ArrayList<IndexFinding> filterFindings(List<IndexFinding> findings, List<Deletion> filterDeletions,
														 int elementLength) {

		// Without deletions or findings there is nothing to drop, and a copy is returned so the
		// caller never gets the input list back.
		if (filterDeletions == null || filterDeletions.isEmpty() || findings.isEmpty()) {
			return new ArrayList<>(findings);
		}

		// Overlapping or adjacent deletions are merged first, so one deletion covering the whole
		// file can be detected.
		filterDeletions = Deletion.compactDeletions(filterDeletions);

		// The whole element counts as deleted when a single merged deletion starts at 0 and
		// reaches at least the text length, e.g. 0 to 120 for a 120 character text.
		boolean fullFileCoveredByDeletion = filterDeletions.size() == 1 &&
				filterDeletions.get(0).getStartOffset() == 0 &&
				filterDeletions.get(0).getEndOffset() >= elementLength;

		if (fullFileCoveredByDeletion) {
			return new ArrayList<>();
		}

		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			if (!isFiltered(finding, filterDeletions)) {
				result.add(finding);
			}
		}
		return result;
	}

	private static boolean isFiltered(IndexFinding finding, List<Deletion> filterDeletions) {
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			// non text region findings are currently never filtered
			return false;
		}
		TextRegionLocation location = ((TextRegionLocation) finding.getLocation());
		for (Deletion deletion : filterDeletions) {
			// A finding is dropped only when one deletion alone covers it; cover spread over
			// several deletions does not count.
			if (deletion.covers(location)) {
				return true;
			}
		}
		return false;
	}

}
