package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Extracts the (fully qualified) names of the types defined in a source file.
 */
public interface ITypeExtractor {

	/** Returns the names of the types defined in the file. */
	List<String> extractTypes(String uniformPath, String content) throws SolmeRioException;
}
