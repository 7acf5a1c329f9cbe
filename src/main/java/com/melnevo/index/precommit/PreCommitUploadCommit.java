package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Commit info object for uploads to the pre-commit process. */
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

	/**
	 * Prefix for branch names used for pre-commit uploads. This avoids conflicts
	 * with commits on existing branches.
	 */
	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** SVUID */
	private static final long serialVersionUID = 1L;

	/** The user that initiated the upload. */
	private final String username;

	/** The parent commit. */
	private final CommitDescriptor parentCommit;

	/** Newly added files from the upload. */
	private final PairList<String, String> newFiles;

	/** Changed file from the upload. */
	private final PairList<String, String> changedFiles;

	/** All files deleted with this update. */
	private final List<String> deletedFiles;

	/** Create an object with all required data. */
	public PreCommitUploadCommit(String username, ParentedCommitDescriptor parentCommit,
			PairList<String, String> newFiles, PairList<String, String> changedFiles, List<String> deletedFiles) {
		// Each upload becomes a new commit on a branch of its own for the user, stamped with the
		// current time and having the given parent as its only parent.
		super(new ParentedCommitDescriptor(
				new CommitDescriptor(createBranchName(username), System.currentTimeMillis()),
				Arrays.asList(new CommitDescriptor[] { parentCommit })));

		this.username = username;
		this.parentCommit = parentCommit;

		// The input lists are copied, so the caller can change its own lists afterwards. Each copy
		// is sorted by path, so the order is the same whatever order the paths arrived in.
		this.newFiles = new PairList<>(newFiles);
		CollectionUtils.sortByFirst(this.newFiles);
		this.changedFiles = new PairList<>(changedFiles);
		CollectionUtils.sortByFirst(this.changedFiles);
		this.deletedFiles = new ArrayList<>(deletedFiles);
		Collections.sort(this.deletedFiles);
	}

	/** Create branch name for the current user. */
	private static String createBranchName(String username) {
		// With the prefix, a user's upload branch cannot share a name with a normal branch; each
		// user always gets the same branch.
		return PRECOMMIT_BRANCH_PREFIX + username;
	}

	/** Returns the username contained in this data set. */
	public String getUsername() {
		return username;
	}

	/** Returns the parent commit. */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/**
	 * Returns pair-list mapping uniform file paths to their content for new files.
	 */
	public PairList<String, String> getNewFiles() {
		// The returned list is the internal sorted list itself, so changing it changes this
		// object.
		return newFiles;
	}

	/**
	 * Returns pair-list mapping uniform file paths to their content for changed
	 * files.
	 */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns list of uniform paths of all deleted files. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}
}
