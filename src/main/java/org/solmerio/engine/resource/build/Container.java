package org.solmerio.engine.resource.build;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.resource.IContainer;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.ResourceBase;

/** A container of arbitrary resources (e.g. a directory). */
public class Container extends ResourceBase implements IContainer {

	/** The name of the container. */
	private final String name;

	/** The children. */
	protected final List<IResource> children = new ArrayList<>();

	/** Constructor. */
	public Container(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		IContainer parent = getParent();
		// A parent with an empty id adds no prefix, e.g. under a root named "" the child "src" has
		// id "src" and its child "a" has "src/a".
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
			// If names repeat, the first child added wins.
			if (child.getName().equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void addChild(IResource child) {
		// Detaches from the old parent first so the resource is not left listed there; re-adding a
		// child of this container moves it to the end.
		if (child.getParent() != null) {
			child.getParent().removeChild(child);
		}
		children.add(child);
		child.setParent(this);
	}

	/** {@inheritDoc} */
	@Override
	public void removeChild(IResource child) {
		// Only a child actually present loses its parent; an unknown one changes nothing.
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
		// A new array, so changes to it do not affect the children.
		return children.toArray(new IResource[children.size()]);
	}
}
