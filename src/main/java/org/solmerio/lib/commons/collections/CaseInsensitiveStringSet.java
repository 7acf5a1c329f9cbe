package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A set of strings that are compared ignoring case. An element keeps the spelling it was first added with, which
 * {@link #get(String)} returns; null elements are not supported.
 */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveStringSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Constructor adding the given strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		this();
		// Of strings differing only in case, the first in iteration order is kept.
		addAll(strings);
	}

	/** Returns the contained spelling of the given string (ignoring case) or null if it is not contained. */
	public String get(String string) {
		// floor returns the element equal ignoring case if there is one, otherwise the next
		// smaller element, which the check below rejects. A null argument throws.
		String candidate = floor(string);
		if (candidate != null && candidate.equalsIgnoreCase(string)) {
			return candidate;
		}
		return null;
	}
}
