package com.melnevo.index.external;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for all external upload related index classes. Enforces the given
 * commit type.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase {

	/** The key used in the store to store the commit info. */
	public static final String COMMIT_KEY = "#-#commit#-#";

	/** Constructor. */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns the commit information.
	 */
	@SuppressWarnings("unchecked")
	public COMMIT getCommitInfo() throws StorageException {
		// Deserializes with an unchecked cast. A stored value of another type only fails later, at
		// the caller's use site.
		return (COMMIT) StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/**
	 * Stores the given commit information.
	 */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		// A single fixed key, so each store holds at most one commit info, and a new one
		// overwrites the old.
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}
}
