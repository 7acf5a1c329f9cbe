package org.solmerio.engine.resource.binary;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContainer;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** An element whose content is read through a content accessor and not interpreted. */
public class BinaryElement implements IElement {

	/** The accessor for the content. */
	private final IContentAccessor accessor;

	/** The parent (or null). */
	private IContainer parent;

	/** The values. */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor. */
	public BinaryElement(IContentAccessor accessor) {
		this.accessor = accessor;
	}

	/** Copy constructor (sharing the accessor, copying the values). */
	protected BinaryElement(BinaryElement other) {
		this(other.accessor);
		values.putAll(other.values);
	}

	/** Returns the content accessor. */
	protected IContentAccessor getAccessor() {
		return accessor;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return accessor.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getLocation() {
		return accessor.getLocation();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() throws SolmeRioException {
		return accessor.getContent();
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return UniformPathUtils.getElementName(getUniformPath());
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return false;
	}

	/** Returns null as elements have no children. */
	@Override
	public IResource[] getChildren() {
		return null;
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
			parent.removeChild(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniformPath();
	}
}
