package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Identifies a node of the commit tree: a repository revision on a branch.
 */
public class CommitTreeRevision implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The repository revision. */
	private final String revision;

	/** The branch name. */
	private final String branchName;

	/** Constructor. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Returns the repository revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the key of the revision's node in the commit tree index: branch name and revision, separated by a 0 byte. */
	public byte[] toStorageKey() {
		return StringUtils.stringToBytes(branchName + "\u0000" + revision);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitTreeRevision)) {
			return false;
		}
		CommitTreeRevision other = (CommitTreeRevision) obj;
		return Objects.equals(revision, other.revision) && Objects.equals(branchName, other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return branchName + ":" + revision;
	}
}
