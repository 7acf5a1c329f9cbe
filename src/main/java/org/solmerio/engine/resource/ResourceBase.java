package org.solmerio.engine.resource;

import java.util.HashMap;
import java.util.Map;

/** Base class of resources: holds the parent and the values stored at the resource. */
public abstract class ResourceBase implements IResource {

	/** The parent (or null). */
	private IContainer parent;

	/** The values. */
	private final Map<String, Object> values = new HashMap<>();

	/** Copies the values of the other resource to this one. */
	protected void copyValues(ResourceBase other) {
		// Copies references only, so mutable values are shared with the other resource.
		values.putAll(other.values);
	}

	/** {@inheritDoc} */
	@Override
	public IContainer getParent() {
		return parent;
	}

	/** {@inheritDoc} */
	@Override
	public void setParent(IContainer parent) {
		this.parent = parent;
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void remove() {
		if (parent != null) {
			// Detaching is left to the container; without a parent this does nothing.
			parent.removeChild(this);
		}
	}
}
