// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the Crowd REST client's Property: a named, typed property of directory entities. */
public interface Property<T> {

	/** Returns the property name, e.g. "name". */
	String getPropertyName();
}
