/*
 * Implements the dependency extractor for elements that have no direct dependencies, ignoring
 * every input it receives.
 */
package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Dependency extractor which assumes no direct dependencies.
 */
public class EmptyDependencyExtractor implements IDependencyExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo,
			ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {

		// An empty list rather than null makes the synchronizer still store this element, with
		// empty type and file dependency lists.
		return CollectionUtils.emptyList();
	}
}
