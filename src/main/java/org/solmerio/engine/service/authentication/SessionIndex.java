package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the session tokens of logged in users (key token, value time until
 * which the token is valid). Tokens have the form &lt;username&gt;:&lt;random&gt;.
 */
@AIndex(name = SessionIndex.INDEX_NAME)
public class SessionIndex extends LongIndex implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "sessions";

	/** Constructor. */
	public SessionIndex(IStore store) {
		super(store);
	}

	/** Removes all session tokens of the given user, i.e. logs the user out everywhere. */
	public void removeTokensForUser(String username) throws StorageException {
		// The trailing colon limits the match to this user's tokens; the bare prefix "bob" would
		// also remove those of "bobby".
		removeValues(getEntriesStartingWith(username + ":").extractFirstList());
	}
}
