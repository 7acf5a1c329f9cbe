package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Project-level index of RepositoryChangeEntries as well as some repository
 * meta-data.
 */
@AIndex(name = ProjectRepositoryChangeIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndex {

	/** Unique name. */
	public static final String INDEX_NAME = "project-repositorychanges";

	/** Key for the serialized {@link ProjectRepositoryStatus}. */
	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	/**
	 * Constructor.
	 */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the repository status that was last persisted.
	 */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		// If nothing has been stored yet, or deserialization yields null, callers get an empty
		// status whose main branch name is null instead of null.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
		if (repositoryStatus == null) {
			return new ProjectRepositoryStatus();
		}
		return repositoryStatus;
	}

	/**
	 * Merges a newly retrieved {@link CommitTree} with a previous state that was
	 * persisted.
	 *
	 * @param commitTree a new tree of commits
	 */
	public void mergeCommitTree(CommitTree commitTree) throws StorageException {
		// This reads, modifies and writes back the whole status. The first merge takes the main
		// branch name from this tree. Later merges only add branch names and never change the main
		// branch.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
		if (repositoryStatus == null) {
			repositoryStatus = new ProjectRepositoryStatus(commitTree);
		} else {
			repositoryStatus.mergeIn(commitTree);
		}

		// The full status replaces the previous value under the single status key.
		store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
	}

	/** Removes the given branch names from the retrieval status. */
	public void removeBranches(Collection<String> completedReviewBranchNames) throws StorageException {
		// Without a persisted status there is nothing to remove, and nothing is written.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
		if (repositoryStatus == null) {
			return;
		}

		// Names that are not present are ignored. The main branch name field is left unchanged
		// even if that name is removed from the set.
		repositoryStatus.branchNames.removeAll(completedReviewBranchNames);

		store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
	}

	/** Status of this repository from the last retrieval. */
	public static class ProjectRepositoryStatus implements Serializable {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** Name of the main branch. */
		private final String mainBranchName;

		/** Set of branch names. */
		private final Set<String> branchNames = new HashSet<>();

		/** Creates an empty status without a main branch. */
		public ProjectRepositoryStatus() {
			mainBranchName = null;
		}

		/** Constructor for initial CommitTree. */
		public ProjectRepositoryStatus(CommitTree commitTree) {
			this.mainBranchName = commitTree.getMainBranchName();
			mergeIn(commitTree);
		}

		/**
		 * Merge in new information about availability of revisions.
		 */
		public void mergeIn(CommitTree commitTree) {
			// This only adds names. A branch that is missing from a later tree stays in the set
			// until removeBranches drops it.
			branchNames.addAll(commitTree.getKnownBranchNames());
		}

		/** Returns the main branch name. */
		public String getMainBranchName() {
			return mainBranchName;
		}

		/** Returns the branches that have been retrieved. */
		public Set<String> getBranchNames() {
			// Returns the live set, so callers that change it modify this status object.
			return branchNames;
		}
	}
}
