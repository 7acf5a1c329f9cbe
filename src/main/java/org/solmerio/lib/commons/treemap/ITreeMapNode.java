package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A node of a tree map. Inner nodes get the area of their children; the layout assigns each node a rectangle
 * whose size is proportional to its area.
 *
 * @param <T>
 *            the type of the user datum attached to the nodes
 */
public interface ITreeMapNode<T> {

	/** Returns the child nodes (empty for leaves). */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area of this node, which the layout uses to size its rectangle. */
	double getArea();

	/**
	 * Recalculates the area of all inner nodes as the sum of the areas of their children and returns the area
	 * of this node.
	 */
	double recalculateAreaAggregates();

	/** Sets the rectangle computed for this node by the layout. */
	void setLayoutRectangle(Rectangle2D rectangle);
}
