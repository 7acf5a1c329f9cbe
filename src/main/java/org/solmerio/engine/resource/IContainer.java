package org.solmerio.engine.resource;

/** A resource that contains other resources. */
public interface IContainer extends IResource {

	/** Adds a child resource. */
	void addChild(IResource child);

	/** Removes the given child. */
	void removeChild(IResource child);
}
