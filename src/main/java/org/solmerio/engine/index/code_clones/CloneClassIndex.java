package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the clone classes ({@link CloneClassInfo}) by clone class id.
 */
@AIndex(name = CloneClassIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneClassIndex extends SerializationBasedValueIndexBase<CloneClassInfo> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "clone-classes";

	/** Constructor. */
	public CloneClassIndex(IStore store) {
		// The AIndex options store the values compressed and per branch. The keys are the clone
		// class ids written by CloneInfoPersister.
		super(store);
	}
}
