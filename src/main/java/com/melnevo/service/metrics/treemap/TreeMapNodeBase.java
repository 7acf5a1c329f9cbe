package com.melnevo.service.metrics.treemap;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.IDrawingPattern;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/** A node inside a tree map base class for nodes with children handling. */
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T> {

	/** Uniform path */
	protected String uniformPath;

	/** The layout rectangle */
	protected double x;
	/** The layout rectangle */
	protected double y;
	/** The layout rectangle */
	protected double width;
	/** The layout rectangle */
	protected double height;

	/** The node area */
	protected double area;

	/** The base-line color of the node. */
	protected Color color;

	/**
	 * The children of this node. This is only allocated if children exist and if
	 * this class is not used for leaf nodes.
	 */
	private List<ITreeMapNode<T>> children;

	/**
	 * Mapping of element names to children. This is only allocated if children
	 * exist and if this class is not used for leaf nodes or if a mapping is needed.
	 */
	@XStreamOmitField
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/** Returns the name of this element. */
	protected String getElementName() {
		return UniformPathUtils.getElementName(uniformPath);
	}

	/** {@inheritDoc} */
	public String getText() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public List<ITreeMapNode<T>> getChildren() {
		if (children == null) {
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/** Clear the list of children and the named children. */
	public void clearChildren() {
		if (children == null) {
			return;
		}
		children.clear();
		// namedChildrenMap is allocated together with children in addChild, so it is non-null
		// here.
		namedChildrenMap.clear();
	}

	/** Adds a child node. */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		if (children == null) {
			children = new ArrayList<>();
			namedChildrenMap = new HashMap<>();
		}
		children.add(child);
		// Keyed by the last path element; a second child with the same name replaces the first in
		// the map but stays in the list.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/**
	 * Returns a named child. May only be used if {@link #addChild(TreeMapNodeBase)}
	 * was used from the start.
	 */
	@SuppressWarnings("unchecked")
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		// Children added any other way are not in the map, so lookups by name would miss them.
		if (namedChildrenMap != null) {
			return (S) namedChildrenMap.get(elementName);
		}
		return null;
	}

	/** Returns the area. */
	public double getArea() {
		return area;
	}

	/** {@inheritDoc} */
	@Override
	public double recalculateAreaAggregates() {
		// Leaves keep their own area; inner nodes are overwritten with the recursive sum of their
		// children's areas.
		if (children != null && !children.isEmpty()) {
			area = 0;
			for (ITreeMapNode<T> child : children) {
				area += child.recalculateAreaAggregates();
			}
		}
		return area;
	}

	/** {@inheritDoc} */
	public Color getColor() {
		return color;
	}

	/** {@inheritDoc} */
	public Color getPatternColor() {
		return null;
	}

	/** {@inheritDoc} */
	public IDrawingPattern getDrawingPattern() {
		return null;
	}

	/** {@inheritDoc} */
	public T getUserDatum() {
		return null;
	}

	/** {@inheritDoc} */
	public Rectangle2D getLayoutRectangle() {
		// Returns a fresh rectangle; changing it does not move the node.
		return new Rectangle2D.Double(x, y, width, height);
	}

	/** {@inheritDoc} */
	public void setLayoutRectangle(Rectangle2D rect) {
		x = rect.getX();
		y = rect.getY();
		width = rect.getWidth();
		height = rect.getHeight();
	}

	/** {@inheritDoc} */
	public String getTooltipId() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	public List<String> getTooltipKeys() {
		// only generic tooltip
		return null;
	}

	/** {@inheritDoc} */
	public Object getTooltipValue(String key) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
