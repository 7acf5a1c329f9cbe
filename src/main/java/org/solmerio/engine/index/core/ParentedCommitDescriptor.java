package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A {@link CommitDescriptor} that contains the parent commit descriptors. */
public class ParentedCommitDescriptor extends CommitDescriptor {

	/**
	 * Serial version UID. Do not forget to increase the version if the class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Parents in commit order, index 0 is the first parent. Each is a fresh plain CommitDescriptor
	 * made from branch and timestamp only, so subclass data such as a parent's own parents is
	 * dropped.
	 */
	private final List<CommitDescriptor> parentCommits = new ArrayList<>();

	/**
	 * Create a {@link ParentedCommitDescriptor} from the given commit and with
	 * the given parents.
	 */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits) {
		// Only branch name and timestamp are taken over; a subclass argument keeps nothing else
		// here.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());

		insertParentCommits(parentCommits);
	}

	private void insertParentCommits(List<CommitDescriptor> parentCommits) {
		for (CommitDescriptor parent : parentCommits) {
			// Copies each parent as a plain descriptor, so later changes to the caller's list do
			// not affect this instance.
			this.parentCommits.add(new CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
		}
	}

	/**
	 * Create a {@code ParentedCommitDescriptor} from the given branch and time
	 * and with the given parents.
	 */
	public ParentedCommitDescriptor(String branchName, long timestamp, CommitDescriptor... parentCommits) {
		super(branchName, timestamp);

		insertParentCommits(Arrays.asList(parentCommits));
	}

	/**
	 * Create a copy of the given {@link ParentedCommitDescriptor}.
	 */
	public ParentedCommitDescriptor(ParentedCommitDescriptor commitDescriptor) {
		// Passing the source's parent list is enough because the delegated constructor copies
		// every entry.
		this(commitDescriptor, commitDescriptor.parentCommits);
	}

	/**
	 * Returns the parent commits of this {@code CommitDescriptor}. This
	 * contains the first parent at index 0 and all other parents at
	 * corresponding following indexes.
	 */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/**
	 * Returns the first parent commit of this {@code CommitDescriptor} or null,
	 * if this is the start commit.
	 */
	public CommitDescriptor getFirstParentCommit() {
		if (isStartCommit()) {
			return null;
		}
		// The isStartCommit check above guarantees a non-empty list, so index 0 cannot throw.
		return parentCommits.get(0);
	}

	/**
	 * Returns all parent commits except the first one. This is empty if this
	 * is not a merge commit.
	 */
	public UnmodifiableList<CommitDescriptor> getOtherParentCommits() {
		if (isStartCommit()) {
			return CollectionUtils.asUnmodifiable(Collections.emptyList());
		}
		// With one parent this is the empty view subList(1, 1); for three parents it holds indices
		// 1 and 2.
		return CollectionUtils.asUnmodifiable(parentCommits.subList(1, parentCommits.size()));
	}

	/** Returns whether this is a merge commit. */
	public boolean isMergeCommit() {
		// Two or more parents make a merge; one parent is an ordinary commit and zero a start
		// commit.
		return parentCommits.size() > 1;
	}

	/** Returns whether this is the start commit of its branch. */
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Returns a string representation of this commit including its parents. */
	public String toStringWithParents() {
		StringBuilder builder = new StringBuilder();

		builder.append(this);
		// Parents are appended in list order, e.g. "X parent:A parent:B" for two parents.
		parentCommits.forEach(parent -> {
			builder.append(" parent:").append(parent);
		});
		return builder.toString();
	}

}
