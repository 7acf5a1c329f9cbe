package com.melnevo.index.simulink.tracing;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link DerivedTestCoverageInfo} of each Simulink model by its uniform path. */
@AIndex(name = DerivedTestCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DerivedTestCoverageIndex extends SerializationBasedValueIndexBase<DerivedTestCoverageInfo>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "derived-test-coverage";

	/** Constructor. */
	public DerivedTestCoverageIndex(IStore store) {
		// Keyed by model uniform path; each value holds the derived coverage from all generated
		// sources of that model.
		super(store);
	}
}
