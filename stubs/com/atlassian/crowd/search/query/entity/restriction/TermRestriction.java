// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/**
 * Stand-in for the Crowd REST client's TermRestriction: compares an entity's name with a term.
 * The in-memory directory knows only the "name" property.
 */
public class TermRestriction<T> implements SearchRestriction {

	/** The compared term. */
	private final T term;

	/** Creates the restriction; only the "name" property is supported. */
	public TermRestriction(Property<T> property, MatchMode matchMode, T term) {
		// Crowd accepts any property here; this stub rejects all but name.
		if (!"name".equals(property.getPropertyName())) {
			throw new IllegalArgumentException("Only the 'name' property is supported: " + property.getPropertyName());
		}
		this.term = term;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(String name) {
		// The only match mode is STARTS_WITH.
		return name.toLowerCase().startsWith(String.valueOf(term).toLowerCase());
	}
}
