package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link CommitAlerts} of each commit. */
@AIndex(name = CommitAlertIndex.INDEX_NAME)
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		// Holds one CommitAlerts per commit; InconsistentCloneChangeAlerter merges with the stored
		// entry before setting a new one.
		super(store);
	}
}
