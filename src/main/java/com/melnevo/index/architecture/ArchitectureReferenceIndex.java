package com.melnevo.index.architecture;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores for each architecture file the timestamp from which on it has to be
 * (re-)assessed. Writing an entry triggers the architecture analysis.
 */
@AIndex(name = ArchitectureReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ArchitectureReferenceIndex extends LongIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "architecture-references";

	/** Constructor. */
	public ArchitectureReferenceIndex(IStore store) {
		// Values are commit timestamps keyed by architecture file path, kept per branch.
		super(store);
	}
}
