package org.solmerio.engine.persistence.index;

/**
 * Marker for indexes stored in a project partition.
 */
public interface IProjectIndex {
	// marker interface
}
