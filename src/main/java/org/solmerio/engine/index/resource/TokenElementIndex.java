/*
 * Declares a compressed, branched index whose values are TokenElementInfo objects, with storing
 * and reading handled by the generic serialization-based value index base. Its annotation carries
 * only the dynamic name placeholder, and the class is marked as a project index with a dynamic
 * name.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This is an index whose values are {@link TokenElementInfo} objects.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TokenElementIndex extends SerializationBasedValueIndexBase<TokenElementInfo> implements
		IProjectIndexWithDynamicName {

	// Fixed name string kept beside the dynamic placeholder used in the annotation.
	public static final String INDEX_NAME = "content";

	/**
	 * Creates the index
	 */
	public TokenElementIndex(IStore store) {
		super(store);
	}

}
