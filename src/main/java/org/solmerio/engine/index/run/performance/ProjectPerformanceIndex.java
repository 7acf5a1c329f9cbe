package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Performance data of the jobs of a project. Not affected by rollbacks.
 */
@AIndex(name = ProjectPerformanceIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "performance";

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		// The NO_ROLLBACK option on the annotation keeps the entries of this index when the store
		// is rolled back.
		super(store);
	}
}
