/*
 * Holds ProjectModule values in a branched project index; the synchronizer keys each entry by the
 * uniform path of the module file, which is also the module's name.
 */
package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the {@link ProjectModule}s by module name.
 */
@AIndex(name = ProjectModuleIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ProjectModuleIndex extends SerializationBasedValueIndexBase<ProjectModule> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "project-modules";

	/** Constructor. */
	public ProjectModuleIndex(IStore store) {
		// All reading and writing comes from the base class; this index adds only its name and its
		// storage option.
		super(store);
	}
}
