/*
 * Holds one CodeOwnershipData value per key, registered under the name "code-ownership" with the
 * branched storage option; the synchronizer in this package keys it by the added, changed and
 * deleted keys of the content delta.
 */
package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link CodeOwnershipData} per uniform path. */
@AIndex(name = CodeOwnershipIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CodeOwnershipIndex extends SerializationBasedValueIndexBase<CodeOwnershipData> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "code-ownership";

	/** Constructor. */
	public CodeOwnershipIndex(IStore store) {
		// All reads and writes come from the serialization-based base class; this class adds no
		// logic.
		super(store);
	}
}
