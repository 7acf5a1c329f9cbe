package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * The change of one path in a commit: its type and, for copies and moves, where it came from.
 */
public class RepositoryChangeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The path the element was copied/moved from (may be null). */
	private final String originPath;

	/** The commit the element was copied/moved from (may be null). */
	private final CommitDescriptor originCommit;

	/** The type of change. */
	private final ERepositoryChangeType changeType;

	/** Constructor. Origin path and commit may be null. */
	public RepositoryChangeInfo(String originPath, CommitDescriptor originCommit, ERepositoryChangeType changeType) {
		// changeType must not be null, since toString dereferences it when there is no origin
		// path.
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeType = changeType;
	}

	/** Returns the origin path (may be null). */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the origin commit (may be null). */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** Returns the type of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The origin part is printed only when originPath is set; an origin commit without an
		// origin path is not shown.
		if (originPath == null) {
			return changeType.toString();
		}
		// An origin path with a null origin commit prints "null" after the "@".
		return changeType + " from " + originPath + "@" + originCommit;
	}
}
