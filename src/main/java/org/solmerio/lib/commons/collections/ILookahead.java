package org.solmerio.lib.commons.collections;

/**
 * Gives access to the elements following the current position of a sequence, e.g. the tokens following the
 * current token.
 */
public interface ILookahead<T, X extends Exception> {

	/** Returns the element at the given offset from the current position (0 is the current one) or null beyond the end. */
	T lookahead(int offset) throws X;
}
