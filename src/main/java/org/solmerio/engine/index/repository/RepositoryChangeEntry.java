package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * The change of one path at one revision of a repository.
 */
public class RepositoryChangeEntry implements Serializable {

	/**
	 * Changing this value breaks deserialization of entries serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/** The path. */
	private final String path;

	/** The repository revision. */
	private final String revision;

	/** The type of change. */
	private final ERepositoryChangeType changeType;

	/** The commit of the change. */
	private final CommitDescriptor commit;

	/** The path the element was copied/moved from (may be null). */
	private final String originPath;

	/** The commit the element was copied/moved from (may be null). */
	private final CommitDescriptor originCommit;

	/** Constructor. Origin path and commit may be null. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit, String originPath, CommitDescriptor originCommit) {
		this.path = path;
		this.revision = revision;
		this.changeType = changeType;
		this.commit = commit;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Constructor for a change without origin. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		this(path, revision, changeType, commit, null, null);
	}

	/** Constructor from a change info. */
	public RepositoryChangeEntry(String path, String revision, CommitDescriptor commit, RepositoryChangeInfo info) {
		// Change type and origin come from the info. Path, revision and commit are passed
		// separately.
		this(path, revision, info.getChangeType(), commit, info.getOriginPath(), info.getOriginCommit());
	}

	/** Copies the entry with other path and origin path. */
	public RepositoryChangeEntry(String path, String originPath, RepositoryChangeEntry other) {
		// Revision, change type, commit and origin commit are taken over unchanged from the other
		// entry.
		this(path, other.revision, other.changeType, other.commit, originPath, other.originCommit);
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/** Returns the repository revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the type of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the origin path (may be null). */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the origin commit (may be null). */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RepositoryChangeEntry)) {
			return false;
		}
		RepositoryChangeEntry other = (RepositoryChangeEntry) obj;
		// All six fields take part, so entries differing only in origin are unequal. hashCode uses
		// the same fields.
		return Objects.equals(path, other.path) && Objects.equals(revision, other.revision)
				&& changeType == other.changeType && Objects.equals(commit, other.commit)
				&& Objects.equals(originPath, other.originPath) && Objects.equals(originCommit, other.originCommit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The origin is left out of the text, so two unequal entries can print alike.
		return changeType + " " + path + "@" + revision + " (" + commit + ")";
	}
}
