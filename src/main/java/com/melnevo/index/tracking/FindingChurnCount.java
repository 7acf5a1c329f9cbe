package com.melnevo.index.tracking;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;

/** The numbers of added, removed and changed-code findings of a commit (condensed {@link FindingChurnList}). */
public class FindingChurnCount extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** Number of added findings. */
	private final int addedFindings;

	/** Number of findings in changed code. */
	private final int findingsInChangedCode;

	/** Number of removed findings. */
	private final int removedFindings;

	/** Constructor. */
	public FindingChurnCount(FindingChurnList churnList) {
		super(churnList.getCommit());
		// The counts are taken once here, so later changes to the churn list are not reflected.
		addedFindings = churnList.getAddedFindings().size();
		findingsInChangedCode = churnList.getFindingsInChangedCode().size();
		removedFindings = churnList.getRemovedFindings().size();
	}

	/** Returns the number of added findings. */
	public int getAddedFindings() {
		return addedFindings;
	}

	/** Returns the number of removed findings. */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/** Returns whether findings were added, removed or changed in the commit. */
	public boolean hasFindingsChurn() {
		// Findings in changed code count toward churn even though they have no getter. For
		// example, 0 added, 2 changed and 0 removed gives true.
		return addedFindings + findingsInChangedCode + removedFindings > 0;
	}
}
