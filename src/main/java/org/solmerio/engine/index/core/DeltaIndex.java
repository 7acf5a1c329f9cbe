package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index storing the {@link KeyDelta}s produced by jobs, by delta name. Scheduled jobs refer to their input
 * deltas by these names.
 */
@AIndex(name = DeltaIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class DeltaIndex extends SerializationBasedValueIndexBase<KeyDelta> implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "delta";

	/** Constructor. */
	public DeltaIndex(IStore store) {
		// The values are KeyDelta objects, so changing KeyDelta's serializable fields affects how
		// the deltas in this index are read back.
		super(store);
	}
}
