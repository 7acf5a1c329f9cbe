package com.melnevo.index.architecture;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the assessment of each architecture by the uniform path of the architecture file. */
@AIndex(name = ArchitectureAssessmentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndexBase<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "architecture-assessment";

	/** Constructor. */
	public ArchitectureAssessmentIndex(IStore store) {
		// Keys are uniform paths of architecture files; values are stored compressed and per
		// branch, as the storage options of the annotation declare.
		super(store);
	}
}
