package com.melnevo.index.baseline;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the baselines of a project by name. */
@AIndex(name = BaselineIndex.INDEX_NAME)
public class BaselineIndex extends SerializationBasedValueIndexBase<BaselineInfo> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "baselines";

	/** Constructor. */
	public BaselineIndex(IStore store) {
		// Values are BaselineInfo objects kept by serialization and looked up by baseline name, as
		// in BaseliningUtils.
		super(store);
	}
}
