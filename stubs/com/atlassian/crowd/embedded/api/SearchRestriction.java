// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.embedded.api;

/** Stand-in for the Crowd REST client's SearchRestriction: a filter on directory entities by name. */
public interface SearchRestriction {

	/** Returns whether the given entity name passes this filter. */
	boolean matches(String name);
}
