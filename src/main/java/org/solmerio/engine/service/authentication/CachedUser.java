package org.solmerio.engine.service.authentication;

import org.solmerio.engine.service.shared.data.User;

/**
 * A user remembered for a short time after authentication, so that not every
 * request needs to read the user and session indexes.
 */
/* package */ class CachedUser {

	/** How long a cached user is valid (milliseconds). */
	private static final long VALIDITY_MILLIS = 60 * 1000;

	/** The user. */
	private final User user;

	/** Time when the user was cached. */
	private final long creationTime = System.currentTimeMillis();

	/** Constructor. */
	public CachedUser(User user) {
		this.user = user;
	}

	/** Returns whether the cache entry may still be used. */
	public boolean isValid() {
		// Entries expire 60 s after construction: one created at t=1000 ms is usable up to t=60999
		// ms and invalid from t=61000 ms.
		return System.currentTimeMillis() - creationTime < VALIDITY_MILLIS;
	}

	/** Returns the cached user. */
	public User access() {
		return user;
	}
}
