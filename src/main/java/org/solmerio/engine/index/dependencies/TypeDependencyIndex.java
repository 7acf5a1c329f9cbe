package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that allows to store and retrieve the type dependencies of an
 * element.
 */
@AIndex(name = TypeDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class TypeDependencyIndex extends
		SerializationBasedValueIndexBase<ArrayList<TypeDependencies>> implements
		IProjectIndex {

	/** The index name */
	public static final String INDEX_NAME = "type-dependencies";

	/** Constructor. */
	public TypeDependencyIndex(IStore store) {
		// Values are per-element lists of TypeDependencies keyed by uniform path. Unlike
		// DependencyListIndex, the name is fixed by INDEX_NAME.
		super(store);
	}
}
