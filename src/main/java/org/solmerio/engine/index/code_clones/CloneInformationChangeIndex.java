package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing for each file the timestamp of the last change of its clone information.
 */
@AIndex(name = CloneInformationChangeIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class CloneInformationChangeIndex extends LongIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "clone-change";

	/** Constructor. */
	public CloneInformationChangeIndex(IStore store) {
		// The store is passed on unchanged; the index name and the storage options come from the
		// AIndex annotation, not from this constructor.
		super(store);
	}
}
