// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the Crowd REST client's PropertyImpl: a plain {@link Property}. */
public class PropertyImpl<T> implements Property<T> {

	/** The property name. */
	private final String propertyName;

	/** Creates a property; the type only fixes the generic parameter. */
	public PropertyImpl(String propertyName, Class<T> propertyType) {
		this.propertyName = propertyName;
	}

	/** {@inheritDoc} */
	@Override
	public String getPropertyName() {
		return propertyName;
	}
}
