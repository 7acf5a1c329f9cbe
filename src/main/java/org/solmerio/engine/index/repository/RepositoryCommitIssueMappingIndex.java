package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The index containing the mapping between commits and issues contained in this
 * repository.
 */
@AIndex(name = "repository-commit-by-issue", options = { EStorageOption.NO_ROLLBACK })
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/** Retrieves all commits containing a particular issue */
	public List<CommitDescriptor> getCommitsForIssue(String issue) throws StorageException {
		return getCommitsForId(issue);
	}

	/** Returns the list of issue IDs for the given commit. */
	public List<String> getIssuesForCommit(CommitDescriptor commit) throws StorageException {
		return getIdsForCommit(commit);
	}

	/** Returns the lists of issue IDs for the given commits. */
	public List<List<String>> getIssuesForCommits(List<CommitDescriptor> commits) throws StorageException {
		return getIdsForCommits(commits);
	}
}
