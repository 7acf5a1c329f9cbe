package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

/** Summary of the findings of one finding group, with details per finding type. */
public class FindingsSummaryGroupInfo {

	/** The group name. */
	private final String groupName;

	/** The number of findings. */
	private final int count;

	/** The number of red findings. */
	private final int countRed;

	/** The summaries per type ID. */
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();

	/** Constructor. */
	public FindingsSummaryGroupInfo(String groupName, int count, int countRed) {
		this.groupName = groupName;
		this.count = count;
		// The counts are taken as given and are not recomputed from the type infos added later.
		this.countRed = countRed;
	}

	/** Adds the summary of a finding type. */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo info) {
		// Type infos keep insertion order.
		typeIdInfos.add(info);
	}
}
