package org.solmerio.engine.resource;

import org.solmerio.engine.core.core.SolmeRioException;

/** A leaf resource with content, e.g. a file. */
public interface IElement extends IResource {

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns the location (e.g. file system path) of the element. */
	String getLocation();

	/** Returns the raw content of the element. */
	byte[] getContent() throws SolmeRioException;
}
