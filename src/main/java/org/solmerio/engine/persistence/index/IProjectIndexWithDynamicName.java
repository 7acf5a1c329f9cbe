package org.solmerio.engine.persistence.index;

/**
 * Marker for project indexes whose store name is given at runtime instead of by the {@link AIndex} annotation.
 */
public interface IProjectIndexWithDynamicName extends IProjectIndex {
	// marker interface
}
