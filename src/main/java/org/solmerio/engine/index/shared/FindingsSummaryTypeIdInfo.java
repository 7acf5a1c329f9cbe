package org.solmerio.engine.index.shared;

/** Summary of the findings of one finding type. */
public class FindingsSummaryTypeIdInfo {

	/** The finding type ID. */
	private final String typeId;

	/** The number of findings. */
	private final int count;

	/** The number of red findings. */
	private final int countRed;

	/** Constructor. */
	public FindingsSummaryTypeIdInfo(String typeId, int count, int countRed) {
		this.typeId = typeId;
		this.count = count;
		// Both counts are stored exactly as the caller passes them.
		this.countRed = countRed;
	}
}
