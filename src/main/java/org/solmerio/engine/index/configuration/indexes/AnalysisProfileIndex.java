/*
 * Stores analysis profiles in a global index. The AIndex annotation supplies the index name, which
 * GlobalSchemaRegistry.registerGlobalIndices reads to add the class to the global schema, and
 * marks the index for backup without rollback.
 */
package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index storing the analysis profiles by name. */
@AIndex(name = AnalysisProfileIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class AnalysisProfileIndex extends SerializationBasedValueIndexBase<AnalysisProfile> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "analysis-profiles";

	/** Constructor. */
	public AnalysisProfileIndex(IStore store) {
		// Storage is handled by the serialization-based base class, bound to the given store.
		super(store);
	}
}
