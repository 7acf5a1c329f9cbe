/*
 * Declares the project-scoped index registered as "project-options" with compressed, no-rollback
 * and backup storage options. The class adds no methods of its own, so all reading and writing of
 * options comes from OptionIndexBase, which receives the store through the constructor.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Project scoped index storing options. */
@AIndex(name = ProjectOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		super(store);
	}

}
