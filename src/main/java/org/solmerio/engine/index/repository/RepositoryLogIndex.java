package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the {@link RepositoryLogEntry} (message, author, file counts) of each analyzed commit. Rolled
 * back with the project.
 */
@AIndex(name = RepositoryLogIndex.INDEX_NAME)
public class RepositoryLogIndex extends CommitAssociationIndexBase<RepositoryLogEntry> implements IProjectIndex,
		IRollbackableIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "repository-log";

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		// Adds no behavior to its base. It binds the stored value type to RepositoryLogEntry and
		// registers the index under INDEX_NAME through the annotation.
		super(store);
	}
}
