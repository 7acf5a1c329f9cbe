package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the {@link BasicTokenElementInfo} (text, language, filter deletions) of each source file by
 * uniform path, as loaded from the repositories.
 */
@AIndex(name = BasicTokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BasicTokenElementIndex extends SerializationBasedValueIndexBase<BasicTokenElementInfo>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "basic-token-elements";

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		// Compression and branching come from the AIndex options; values are serialized by the
		// base class.
		super(store);
	}
}
