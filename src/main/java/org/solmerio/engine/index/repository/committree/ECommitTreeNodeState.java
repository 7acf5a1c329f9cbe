package org.solmerio.engine.index.repository.committree;

/**
 * A state that commits in the tree can be in. This is used to mark which nodes
 * already have been processed and which ones must be done and/or are being
 * processed at the moment.
 */
public enum ECommitTreeNodeState {

	/** Initial state. */
	UNPROCESSED,

	/** The node has been scheduled for processing. */
	SCHEDULED,

	/**
	 * The processing of this node is complete with the registered consumers,
	 * but these consumers may have failed.
	 */
	PROCESSED,

	/**
	 * The commit is regarded as empty. Currently, we create a diff of every commit
	 * with its parent commit, by comparing the resource infos. Commits, which would
	 * not produce any diff, are considered empty and skipped during traversal.
	 * 
	 * Examples are: merge commits, commits on different branches, which contain the
	 * same content or revisions, which are just "touched", i.e. the lastModified
	 * attribute changes.
	 */
	EMPTY
}
