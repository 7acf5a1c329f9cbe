package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The findings reported by the analyses of a project. */
@AIndex(name = FindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "findings";

	/** Constructor. */
	public FindingsIndex(IStore store) {
		// Differs from DerivedFindingsIndex only in its name, so the two indexes hold separate
		// findings.
		super(store);
	}
}
