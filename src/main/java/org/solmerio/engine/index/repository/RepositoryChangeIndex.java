package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of all changes of a single project.
 */
@AIndex(name = "(dynamic)", options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** Unique name. */
	public static final String INDEX_NAME = "single-repositorychanges";

	/**
	 * Repository identifier to be used for non-connection(-specific)
	 * {@link RepositoryChangeIndex}-instances.
	 */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** Constructor. */
	public RepositoryChangeIndex(IStore store) {
		// The storage name comes from IProjectIndexWithDynamicName rather than the annotation.
		// This lets several instances coexist, including ones that are not tied to a connection.
		super(store);
	}
}
