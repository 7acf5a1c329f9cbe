/*
 * Declares the compressed project index named "finding-churn-count", which holds one
 * FindingChurnCount per commit; storage and lookup come from CommitAssociationIndexBase.
 */
package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link FindingChurnCount} of each analyzed commit. */
@AIndex(name = FindingChurnCountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnCountIndex extends CommitAssociationIndexBase<FindingChurnCount> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Constructor. */
	public FindingChurnCountIndex(IStore store) {
		// The index only passes the store on and adds no behavior beyond its annotation and name.
		super(store);
	}
}
