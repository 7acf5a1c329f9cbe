/*
 * Declares the compressed project index named "finding-churn-list", which holds one
 * FindingChurnList per commit; all storage behavior is inherited from CommitAssociationIndexBase.
 */
package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link FindingChurnList} of each analyzed commit. */
@AIndex(name = FindingChurnListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Constructor. */
	public FindingChurnListIndex(IStore store) {
		// The index only passes the store on and adds no behavior of its own.
		super(store);
	}
}
