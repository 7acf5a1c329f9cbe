package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Optional;

/** The id of a finding together with the branch it was found on (none for the default branch). */
public class FindingIdWithBranch implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The finding id. */
	private String findingId;

	/** The branch name (may be null for the default branch). */
	private String branchName;

	/** Returns the finding id. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the branch name, if any. */
	public Optional<String> getBranchName() {
		// A null branch name, meaning the default branch, becomes an empty Optional; an empty
		// string stays present.
		return Optional.ofNullable(branchName);
	}
}
