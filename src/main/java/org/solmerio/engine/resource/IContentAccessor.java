package org.solmerio.engine.resource;

import org.solmerio.engine.core.core.SolmeRioException;

/** Provides access to the content (and names) of an element. */
public interface IContentAccessor {

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns the location (e.g. file system path) of the element. */
	String getLocation();

	/** Returns the content. */
	byte[] getContent() throws SolmeRioException;

	/** Creates an accessor for a path relative to this element. */
	IContentAccessor createRelative(String relativePath) throws SolmeRioException;

	/** Returns the uniform path of the path relative to this element. */
	String createRelativeUniformPath(String relativePath) throws SolmeRioException;
}
