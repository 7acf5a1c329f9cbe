package org.solmerio.lib.commons.predicate;

/** A predicate whose test may fail with an exception of type X. */
@FunctionalInterface
public interface IPredicateWithException<T, X extends Exception> {

	/** Returns whether the element is accepted. */
	boolean test(T element) throws X;
}
