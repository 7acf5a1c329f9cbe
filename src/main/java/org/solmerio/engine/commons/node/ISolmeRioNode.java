package org.solmerio.engine.commons.node;

/**
 * A node of a tree that carries a key/value store. This is the basic data
 * structure passed between processors.
 */
public interface ISolmeRioNode {

	/** Returns the id of the node (unique within its tree). */
	String getId();

	/** Returns the name of the node. */
	String getName();

	/** Returns whether the node has children. */
	boolean hasChildren();

	/** Returns the children of the node (or null if it has none). */
	ISolmeRioNode[] getChildren();

	/** Returns the parent of the node (or null for the root). */
	ISolmeRioNode getParent();

	/** Returns the value stored for the key (or null). */
	Object getValue(String key);

	/** Stores a value for the key. */
	void setValue(String key, Object value);

	/** Removes the node from its parent. */
	void remove();
}
