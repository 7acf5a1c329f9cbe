package org.solmerio.engine.sourcecode.resource;

import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.TextContainer;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A container of token resources. */
public class TokenContainer extends TextContainer implements ITokenResource {

	/** Constructor. */
	public TokenContainer(String name) {
		super(name);
	}

	/** Adds a child, which must be a token resource. */
	@Override
	public void addChild(IResource child) {
		// This makes the cast to ITokenResource[] in getChildren hold. A null child fails here
		// too.
		CCSMAssert.isInstanceOf(child, ITokenResource.class);
		super.addChild(child);
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource[] getChildren() {
		// Each call returns a new array, so changing it does not change the container.
		return children.toArray(new ITokenResource[children.size()]);
	}
}
