package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * Abstract base class for all objects associated with a commit
 */
public abstract class CommitAssociatedObjectBase implements Comparable<CommitAssociatedObjectBase>, Serializable {

	/** Generated serial version uid */
	private static final long serialVersionUID = 1L;

	/** The commit representing the time of the change. */
	private CommitDescriptor commit;

	/** Constructor */
	protected CommitAssociatedObjectBase(long timestamp) {
		// Objects built from a timestamp alone get an unbranched commit descriptor.
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/** Constructor */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp a snapshot was taken. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the commit a snapshot was taken at. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Compares to another snapshot based on its timestamp. */
	@Override
	public int compareTo(CommitAssociatedObjectBase that) {
		// Orders by timestamp only. Objects with different commits but equal timestamps compare as
		// 0, even though equals is false.
		return Long.valueOf(this.getTimestamp()).compareTo(Long.valueOf(that.getTimestamp()));
	}

	@Override
	public int hashCode() {
		// Requires a non-null commit.
		return commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof CommitAssociatedObjectBase) {
			CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;
			// Equality here rests on the commit alone, and the runtime class is not checked at
			// this level.
			return other.commit != null && other.commit.equals(commit);
		}

		return false;
	}
}
