package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Performance data of the jobs that belong to no project (maintenance jobs).
 */
@AIndex(name = GlobalPerformanceIndex.INDEX_NAME)
public class GlobalPerformanceIndex extends PerformanceIndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "global-performance";

	/** Constructor. */
	public GlobalPerformanceIndex(IStore store) {
		// All behaviour comes from PerformanceIndexBase. This class only adds the global index
		// name and the IGlobalIndex marker.
		super(store);
	}
}
