package org.solmerio.lib.commons.collections;

import java.util.TreeMap;

/**
 * A map with string keys that are compared ignoring case. A key keeps the spelling it was first inserted with;
 * null keys are not supported.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveMap() {
		// Putting "ABC" after "abc" replaces the value but keeps the key "abc". A null key throws.
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
