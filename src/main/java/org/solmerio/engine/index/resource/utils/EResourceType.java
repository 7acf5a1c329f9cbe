package org.solmerio.engine.index.resource.utils;

/**
 * The kinds of resources a uniform path can denote.
 */
public enum EResourceType {

	/** A file. */
	FILE,

	/** A container (directory). */
	CONTAINER,

	/** The path is not known. */
	UNKNOWN
}
