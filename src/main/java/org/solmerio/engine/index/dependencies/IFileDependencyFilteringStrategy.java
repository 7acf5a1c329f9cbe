package org.solmerio.engine.index.dependencies;

import java.util.Collection;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Chooses among the files defining a referenced type (e.g. if a type is defined in several files) those the element
 * really depends on.
 */
public interface IFileDependencyFilteringStrategy {

	/** Returns the files (of the given candidates) the element depends on. */
	Collection<String> filterDependencies(TokenElementInfo tokenElementInfo, Collection<String> uniformPaths);
}
