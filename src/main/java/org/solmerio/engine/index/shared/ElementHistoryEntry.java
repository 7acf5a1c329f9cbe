package org.solmerio.engine.index.shared;

import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Stores some information about when and how an element was changed.
 */
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/** Generated serial version id. */
	private static final long serialVersionUID = 1L;

	/** A change type */
	private final ERepositoryChangeType changeType;

	/** Origin Path, may be null */
	private final String originPath;

	/** Origin version, may be null */
	private final CommitDescriptor originCommit;

	/**
	 * Constructor for a change without a origin. {@link ERepositoryChangeType}
	 * can only be {@link ERepositoryChangeType#ADD},
	 * {@link ERepositoryChangeType#EDIT}, {@link ERepositoryChangeType#DELETE}
	 */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit)
			throws SolmeRioException {
		// Java requires the super call first, so the type check below runs after it. A null change
		// type throws NullPointerException at the first equals.
		super(commit);

		// Ensure that the right constructor is used for an ORIGIN_CHANGE
		if (!changeType.equals(ERepositoryChangeType.ADD) && !changeType.equals(ERepositoryChangeType.EDIT)
				&& !changeType.equals(ERepositoryChangeType.DELETE)) {
			// Any other type, such as ORIGIN_CHANGE, is rejected because it needs an origin path
			// and commit. Use the three-argument constructor for it.
			throw new SolmeRioException("You cannot instantiate a ElementHistory for a changed"
					+ " origin when no origin path and origin version are given.");
		}

		this.changeType = changeType;
		this.originPath = null;
		this.originCommit = null;
	}

	/**
	 * Constructor for a change with a origin. The change type is
	 * {@link ERepositoryChangeType#ORIGIN_CHANGE}
	 */
	public ElementHistoryEntry(String originPath, CommitDescriptor originCommit,
			CommitDescriptor commit) {

		super(commit);
		// The origin path must be non-null. The origin commit may still be null.
		CCSMAssert.isNotNull(originPath,
				"Should not instantiate an" + " element history for a change in origin with an origin path of null");

		this.changeType = ERepositoryChangeType.ORIGIN_CHANGE;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Copy constructor. */
	protected ElementHistoryEntry(ElementHistoryEntry parent) {
		// The copy shares the parent's CommitDescriptor object.
		super(parent.getCommit());
		this.changeType = parent.changeType;
		this.originPath = parent.originPath;
		this.originCommit = parent.originCommit;
	}

	/** Returns the change type. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the origin path. May be null. */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the origin version. May be null. */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** toString for easy debugging */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		result.append(" @ ");
		result.append(getTimestamp());
		if (originPath != null) {
			// Additionally give info about the origin
			result.append(" origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		}

		return result.toString();
	}

	/** hashCodes are created via super and all fields of this class. */
	@Override
	public int hashCode() {
		// Combines the commit hash with this class's fields. Objects equal under equals agree on
		// all of them, so their hashes match.
		return super.hashCode() ^ Objects.hash(changeType, originCommit, originPath);
	}

	/** Equals are checked for super and all fields of this class. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The class check makes instances of different subclasses unequal even when all compared
		// fields match.
		if (getClass() != obj.getClass())
			return false;
		ElementHistoryEntry other = (ElementHistoryEntry) obj;
		if (changeType != other.changeType)
			return false;
		if (originCommit == null) {
			if (other.originCommit != null)
				return false;
		} else if (!originCommit.equals(other.originCommit))
			return false;
		if (originPath == null) {
			if (other.originPath != null)
				return false;
		} else if (!originPath.equals(other.originPath))
			return false;
		return true;
	}
}
