package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the access keys (API tokens) of users (key username, value access key). */
@AIndex(name = AccessKeyIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class AccessKeyIndex extends StringIndex implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "access-keys";

	/** Constructor. */
	public AccessKeyIndex(IStore store) {
		// All storage behaviour comes from StringIndex; this class only fixes the index name and
		// storage options through its annotation.
		super(store);
	}
}
