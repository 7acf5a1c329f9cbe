package org.solmerio.lib.commons.collections;

import java.util.Set;

/** Read-only view of a set; all mutating operations throw {@link UnsupportedOperationException}. */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmodifiableSet(Set<? extends E> set) {
		// The base constructor wraps it with unmodifiableSet, so equality follows the Set
		// contract.
		super(set);
	}
}
