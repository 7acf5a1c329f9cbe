package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;

/**
 * Information on one commit of a branched store: its name, its parent, the commit its entries are a delta to, the
 * length of the delta chain and its status.
 */
public class BranchCommitInfo implements Serializable {

	/**
	 * Commit infos are stored serialized in the raw store; changing the fields or this value can
	 * make stored infos unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Status of a commit. */
	public enum EStatus {

		/** The commit holds the changes relative to its delta predecessor. */
		DELTA,

		/** The commit holds all its entries; nothing is inherited. */
		SNAPSHOT
	}

	/** The commit name. */
	private final byte[] commitName;

	/** The parent commit name or null. */
	private final byte[] parentCommitName;

	/** The name of the commit the entries are a delta to, or null. */
	private final byte[] deltaPredecessorCommitName;

	/** The number of commits in the delta chain before this commit. */
	private final int depth;

	/** The status. */
	private final EStatus status;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte[] parentCommitName, byte[] deltaPredecessorCommitName, int depth,
			EStatus status) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.deltaPredecessorCommitName = deltaPredecessorCommitName;
		// BranchCommitInsertingStore sets this as the distance to the root: 0 for a root, the
		// parent's depth plus 1 otherwise.
		this.depth = depth;
		// As created by BranchCommitInsertingStore, roots are SNAPSHOT with no predecessor, and
		// all other commits are DELTA.
		this.status = status;
	}

	/** Returns the commit name. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the parent commit name or null. */
	public byte[] getParentCommitName() {
		return parentCommitName;
	}

	/** Returns the name of the commit the entries are a delta to, or null. */
	public byte[] getDeltaPredecessorCommitName() {
		return deltaPredecessorCommitName;
	}

	/** Returns the number of commits in the delta chain before this commit. */
	public int getDepth() {
		return depth;
	}

	/** Returns the status. */
	public EStatus getStatus() {
		return status;
	}
}
