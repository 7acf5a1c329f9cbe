package com.melnevo.index.external.update;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index arbitrary values that can be used to indicate the last update or change to a certain partition. */
@AIndex(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExternalResultsPartitionLastUpdateIndex extends LongIndex implements IProjectIndex {
	/** Index name. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	/** Constructor. */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		// Stores one long per key; the BRANCHED option keeps a separate value for each branch.
		super(store);
	}
}
