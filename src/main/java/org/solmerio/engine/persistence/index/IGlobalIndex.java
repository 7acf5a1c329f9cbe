package org.solmerio.engine.persistence.index;

/**
 * Marker for indexes stored in the global partition.
 */
public interface IGlobalIndex {
	// marker interface
}
