package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the time of the last service call of each user (key username, value timestamp). */
@AIndex(name = UserLastActivityIndex.INDEX_NAME)
public class UserLastActivityIndex extends LongIndex implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "user-last-activity";

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		// Unlike the user and group indexes, this index declares no storage options.
		super(store);
	}
}
