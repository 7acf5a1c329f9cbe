package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Extracts the dependencies of the types of a source file.
 */
public interface IDependencyExtractor {

	/**
	 * Returns the dependencies of the types defined in the element (null if the element can not be analyzed).
	 *
	 * @param includeThirdPartyDependencies
	 *            whether dependencies to types unknown to the lookup environment are included.
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ITypeLookupEnvironment typeLookupEnvironment, boolean includeThirdPartyDependencies,
			ISolmeRioLogger logger) throws SolmeRioException;
}
