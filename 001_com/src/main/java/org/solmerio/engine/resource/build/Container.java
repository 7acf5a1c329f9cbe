package org.solmerio.engine.resource.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.IContainer;
import org.solmerio.engine.resource.IResource;

/** A container of arbitrary resources (e.g. a directory). */
public class Container implements IContainer {

	/** The name of the container. */
	private final String name;

	/** The children. */
	protected final List<IResource> children = new ArrayList<>();

	/** The parent (or null). */
	private IContainer parent;

	/** The values. */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor. */
	public Container(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		if (parent == null || parent.getId().isEmpty()) {
			return name;
		}
		return parent.getId() + "/" + name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the direct child with the given name or null. */
	public IResource getNamedChild(String childName) {
		for (IResource child : children) {
			if (child.getName().equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void addChild(IResource child) {
		if (child.getParent() != null) {
			child.getParent().removeChild(child);
		}
		children.add(child);
		child.setParent(this);
	}

	/** {@inheritDoc} */
	@Override
	public void removeChild(IResource child) {
		if (children.remove(child)) {
			child.setParent(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public IResource[] getChildren() {
		return children.toArray(new IResource[children.size()]);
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
}
