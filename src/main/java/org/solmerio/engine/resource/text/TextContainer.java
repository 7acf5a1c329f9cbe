package org.solmerio.engine.resource.text;

import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.build.Container;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A container of text resources. */
public class TextContainer extends Container implements ITextResource {

	/** Constructor. */
	public TextContainer(String name) {
		super(name);
	}

	/** Adds a child, which must be a text resource. */
	@Override
	public void addChild(IResource child) {
		// Checked before adding so the ITextResource array in getChildren can hold every child.
		CCSMAssert.isInstanceOf(child, ITextResource.class);
		super.addChild(child);
	}

	/** {@inheritDoc} */
	@Override
	public ITextResource[] getChildren() {
		return children.toArray(new ITextResource[children.size()]);
	}
}
