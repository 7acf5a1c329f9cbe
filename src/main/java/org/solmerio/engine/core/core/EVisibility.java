package org.solmerio.engine.core.core;

/**
 * Visibility of a processor to users configuring analyses.
 */
public enum EVisibility {

	/** Usable by everyone. */
	PUBLIC,

	/** For internal use only. */
	INTERNAL
}
