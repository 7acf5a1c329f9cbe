// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the Crowd REST client's MatchMode: how a term restriction compares values. */
public enum MatchMode {

	/** The value starts with the term, ignoring case. */
	STARTS_WITH
}
