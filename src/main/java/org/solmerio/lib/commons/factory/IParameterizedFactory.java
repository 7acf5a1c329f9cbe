package org.solmerio.lib.commons.factory;

/** Creates objects of type T from a parameter of type P, possibly failing with X. */
@FunctionalInterface
public interface IParameterizedFactory<T, P, X extends Exception> {

	/** Creates the object for the given parameter. */
	T create(P parameter) throws X;
}
