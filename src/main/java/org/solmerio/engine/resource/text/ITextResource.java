package org.solmerio.engine.resource.text;

import org.solmerio.engine.resource.IResource;

/** A resource whose elements are text elements. */
public interface ITextResource extends IResource {

	/** {@inheritDoc} */
	@Override
	ITextResource[] getChildren();
}
