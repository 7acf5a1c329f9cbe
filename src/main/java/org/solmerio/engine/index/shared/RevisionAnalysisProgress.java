package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** The analysis progress of a single commit, as amount of work done and open. */
public class RevisionAnalysisProgress implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The commit. */
	private final CommitDescriptor commit;

	/** Work done. */
	private final int workDone;

	/** Work open. */
	private final int workOpen;

	/** Constructor. */
	public RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) {
		// Values are stored unchecked: the counts are not validated and the commit may be null.
		// Serializing this object also serializes the commit, so the commit must be serializable
		// as well.
		this.commit = commit;
		this.workDone = workDone;
		this.workOpen = workOpen;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the work done. */
	public int getWorkDone() {
		return workDone;
	}

	/** Returns the work open. */
	public int getWorkOpen() {
		return workOpen;
	}
}
