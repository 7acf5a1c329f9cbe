package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The mapping between commits and the tasks named in their commit messages.
 */
@AIndex(name = RepositoryCommitTaskMappingIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class RepositoryCommitTaskMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "repository-commit-by-task";

	/** Constructor. */
	public RepositoryCommitTaskMappingIndex(IStore store) {
		super(store);
	}

	/** Returns all commits naming the task. */
	public List<CommitDescriptor> getCommitsForTask(String task) throws StorageException {
		// The task id serves as the id of the base mapping; one task can map to several commits,
		// and all of them are returned.
		return getCommitsForId(task);
	}
}
