package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

/** Summary of the findings of one finding category, with details per group. */
public class FindingsSummaryCategoryInfo {

	/** The category name. */
	private final String categoryName;

	/** The group summaries. */
	private final List<FindingsSummaryGroupInfo> groups = new ArrayList<>();

	/** Constructor. */
	public FindingsSummaryCategoryInfo(String categoryName) {
		this.categoryName = categoryName;
	}

	/** Adds a group summary. */
	public void addGroupInfo(FindingsSummaryGroupInfo info) {
		// Groups keep the order in which they are added. Adding the same group twice keeps both
		// entries.
		groups.add(info);
	}
}
