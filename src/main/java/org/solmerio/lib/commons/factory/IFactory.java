package org.solmerio.lib.commons.factory;

/** Creates objects of a type, possibly failing with an exception of type X. */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates the object. */
	T create() throws X;
}
