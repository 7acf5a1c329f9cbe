package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing trigger keys. It is not affected by rollbacks.
 */
@AIndex(name = TriggerIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TriggerIndex extends StringIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "trigger";

	/** Constructor. */
	public TriggerIndex(IStore store) {
		// The NO_ROLLBACK option in the annotation is what keeps stored trigger keys when the
		// store is rolled back.
		super(store);
	}
}
