package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Findings derived from other analysis results (e.g. from findings of generated code mapped back to models). */
@AIndex(name = DerivedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DerivedFindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "derived-findings";

	/** Constructor. */
	public DerivedFindingsIndex(IStore store) {
		// The index name and the storage options come from the annotation. All reading and writing
		// is inherited.
		super(store);
	}
}
