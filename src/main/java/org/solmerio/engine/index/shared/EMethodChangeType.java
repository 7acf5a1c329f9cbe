package org.solmerio.engine.index.shared;

/**
 * Types of method changes.
 */
public enum EMethodChangeType {

	/** Unchanged method. */
	UNCHANGED,

	/** Newly added method. */
	ADDED,

	/** Modified method. */
	MODIFIED,

	/** Tested method. */
	TESTED;
}
