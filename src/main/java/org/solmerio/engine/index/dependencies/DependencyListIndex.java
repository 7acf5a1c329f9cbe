package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that allows to store and retrieve a list of dependency strings. A
 * dependency always happens from a source FQN to a destination FQN or uniform
 * path, depending on how the dependency extractor works. Both the source and
 * destination have a granularity over which the analysis operates (usually file
 * or class).
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class DependencyListIndex extends DependencyIndexBase implements
		IProjectIndexWithDynamicName {

	/** The dependency index name for normal (i.e., non inverted). */
	public static final String DEPENDENCY_INDEX_NAME = "dependencies";

	/** The dependency index name for inverted dependencies */
	public static final String INVERSE_DEPENDENCY_INDEX_NAME = "inverse-dependencies";

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		// One class backs both the forward and the inverse index. The two differ only by the names
		// in the constants above, so the annotation declares no fixed name.
		super(store);
	}
}
