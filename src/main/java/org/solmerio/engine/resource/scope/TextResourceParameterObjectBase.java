package org.solmerio.engine.resource.scope;

import org.solmerio.engine.resource.IContainer;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This is the base class for scope parameter objects for text resources
 */
public abstract class TextResourceParameterObjectBase implements ITextResource {

	private final ITextResource root;

	/** Creates a parameter object that wraps the given (non-null) root. */
	public TextResourceParameterObjectBase(ITextResource root) {
		// The root must be non-null because every interface method below forwards to it without a
		// check.
		CCSMAssert.isNotNull(root);
		this.root = root;
	}

	/** Returns the wrapped resource, which is the root of the current scope */
	public ITextResource getRoot() {
		return root;
	}

	/***************************** Delegation methods *********************************/

	/** {@inheritDoc} */
	@Override
	public ITextResource[] getChildren() {
		// Children are those of the wrapped root, so the parameter object itself never appears as
		// a parent in the tree it exposes.
		return root.getChildren();
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return root.getId();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return root.getName();
	}

	/** {@inheritDoc} */
	@Override
	public IContainer getParent() {
		return root.getParent();
	}

	/** {@inheritDoc} */
	@Override
	public void setParent(IContainer parent) {
		// Re-parenting moves the wrapped root, not this wrapper; the two stay one node as far as
		// the tree is concerned.
		root.setParent(parent);
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(String key) {
		return root.getValue(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return root.hasChildren();
	}

	/** {@inheritDoc} */
	@Override
	public void remove() {
		// Removal acts on the wrapped root, so removing the parameter object removes the real
		// resource from its container.
		root.remove();
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, Object value) {
		root.setValue(key, value);
	}
}
