package org.solmerio.engine.sourcecode.resource;

import org.solmerio.engine.resource.text.ITextResource;

/** A resource whose elements are token elements. */
public interface ITokenResource extends ITextResource {

	/** {@inheritDoc} */
	@Override
	ITokenResource[] getChildren();
}
