package org.solmerio.engine.service.shared;

/** The HTTP methods supported by the services. */
public enum EHttpMethod {

	/** Reads a resource. */
	GET,

	/** Creates or replaces a resource. */
	PUT,

	/** Posts data to a resource. */
	POST,

	/** Deletes a resource. */
	DELETE
}
