package com.melnevo.service.metrics.treemap;

import java.awt.Color;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/** A node inside a tree map. */
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** The value of this node for the metric used to determine the color. */
	private final String metricValue;

	/**
	 * Creates a new treemap node.
	 *
	 * @param uniformPath       uniquely identifies the resource represented by this
	 *                          node.
	 * @param area              the area of this node.
	 * @param colorMetricValue  the value of the metric used to determine the color.
	 * @param color             the baseline color of the node.
	 */
	public TreeMapNode(String uniformPath, double area, String colorMetricValue, Color color) {
		this.area = area;
		this.metricValue = colorMetricValue;
		this.uniformPath = uniformPath;
		// A null color falls back to gray, so getColor never returns null for these nodes.
		if (color != null) {
			this.color = color;
		} else {
			this.color = Color.GRAY;
		}
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryEntry getUserDatum() {
		// Always null; no user datum is exposed, even though the type parameter is
		// MetricDirectoryEntry.
		return null;
	}
}
