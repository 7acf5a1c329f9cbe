package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;

/**
 * An interface definition for a commit tree node. This is a read only set of
 * information about the node.
 */
public interface ICommitTreeNode {

	/** The revision of the commit, which identifies this commit. */
	CommitTreeRevision getRevision();

	/**
	 * The timestamp of the commit, which is present in the repository, unchanged
	 * from a commit in the repository.
	 */
	long getOriginalTimestamp();

	/** Lists all parent revisions. */
	List<CommitTreeRevision> getParentRevisions();

	/**
	 * The adjusted timestamp of the commit, which may be generated if the revision
	 * time stamps are no longer unique. If adjusted timestamps are not present,
	 * an empty optional is returned.
	 */
	OptionalLong getAdjustedTimestamp();
}
