package org.solmerio.engine.commons.node;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple node whose children are identified by their (unique) names. The
 * name is also used as the id of the node.
 *
 * @param <E>
 *            the type of the node names
 */
public class SetNode<E> implements ISolmeRioNode {

	/** The name of the node. */
	private final E name;

	/** The children by name. */
	private final Map<E, SetNode<E>> children = new LinkedHashMap<>();

	/** The parent (or null). */
	private SetNode<E> parent;

	/** The values of the node. */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor. */
	public SetNode(E name) {
		// The name is the key in the parent's child map and the id. A null name gives the id
		// "null".
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return String.valueOf(name);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return getId();
	}

	/** Returns the child of the given name (or null). */
	public SetNode<E> getChild(E childName) {
		return children.get(childName);
	}

	/** Adds a child, replacing any existing child of the same name. */
	public void addChild(SetNode<E> child) {
		// Detaching first keeps the child in at most one parent's map.
		child.remove();
		child.parent = this;
		// A child of the same name in this map is replaced.
		children.put(child.name, child);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public SetNode<E>[] getChildren() {
		// A new array is returned on each call. With no children it is empty, never null.
		return children.values().toArray(new SetNode[children.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public SetNode<E> getParent() {
		return parent;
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
		// On a root this does nothing, and the children still point to this node.
		if (parent != null) {
			parent.children.remove(name);
			parent = null;
		}
	}
}
