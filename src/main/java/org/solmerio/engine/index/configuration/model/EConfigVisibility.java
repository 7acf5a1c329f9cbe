package org.solmerio.engine.index.configuration.model;

/** Visibility levels of configuration items in the UI. */
public enum EConfigVisibility {

	/** Always shown. */
	DEFAULT,

	/** Shown in the advanced mode. */
	ADVANCED,

	/** Shown in the expert mode only. */
	EXPERT,

	/** Experimental items, shown in the expert mode only. */
	EXPERIMENTAL
}
