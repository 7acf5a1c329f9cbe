package org.solmerio.engine.service.shared.data;

import java.util.Collections;
import java.util.List;

/**
 * Holder class for branch names.
 */
public class BranchesInfo {

	/** The main branch. */
	private final String mainBranchName;

	/** The list of branches. */
	private final List<String> branchNames;

	/** Default constructor with an empty main branch name and no branches. */
	public BranchesInfo() {
		// The default instance has an empty, immutable branch list, so callers must not add to it.
		this("", Collections.<String> emptyList());
	}

	/** Constructor. */
	public BranchesInfo(String mainBranchName, List<String> branchNames) {
		// Both values are stored as given; the list is neither copied nor wrapped, so later
		// changes by the caller show through.
		this.mainBranchName = mainBranchName;
		this.branchNames = branchNames;
	}

	/** Returns the main branch name. */
	public String getMainBranchName() {
		return mainBranchName;
	}

	/** Returns the list of branch names. */
	public List<String> getBranchNames() {
		return branchNames;
	}
}
