package org.solmerio.engine.resource;

import org.solmerio.engine.commons.node.ISolmeRioNode;

/** A resource, i.e. a node of a tree of containers and elements. */
public interface IResource extends ISolmeRioNode {

	/** {@inheritDoc} */
	@Override
	IResource[] getChildren();

	/** {@inheritDoc} */
	@Override
	IContainer getParent();

	/** Sets the parent. Only to be called by containers. */
	void setParent(IContainer parent);
}
