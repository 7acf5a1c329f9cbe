package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The types visible to a source file, used to resolve the names it references.
 */
public interface ITypeLookupEnvironment {

	/** Returns whether the fully qualified type name is known. */
	boolean isKnownType(String fullQualifiedName);

	/** Returns whether a known type starts with the prefix. */
	boolean hasTypeWithPrefix(String prefix);

	/** Returns the types defining a method of the given simple name. */
	UnmodifiableSet<String> getTypesForMethod(String methodName) throws SolmeRioException;
}
