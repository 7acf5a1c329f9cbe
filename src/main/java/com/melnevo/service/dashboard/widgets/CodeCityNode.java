package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/** A node of a code city layout. */
public class CodeCityNode extends TreeMapNode {

	/** A normalised height of the node. */
	private final double buildingHeight;

	/** The value of the height metric */
	private final String heightValue;

	/** Constructor. */
	public CodeCityNode(String id, double area, double buildingHeight, String colorMetricValue, String heightMetricValue,
			Color color) {
		// buildingHeight stays as the normalized value given by the caller and is not changed by
		// shrink, which scales only the layout rectangle.
		super(id, area, colorMetricValue, color);
		this.buildingHeight = buildingHeight;
		this.heightValue = heightMetricValue;
	}

	/**
	 * Traverses the code city and shrinks each node by the given factor. This
	 * leaves margins of relative size 1 - factor between the nodes.
	 */
	public void shrink(double factor) {
		// The factor must lie strictly between 0 and 1. A factor of 1 would be a no-op, and larger
		// values would make nodes overlap.
		CCSMAssert.isTrue(factor > 0.0 && factor < 1.0, "Shink factor must be between 0 and 1!");

		shrink(factor, 0, 0, 1.0, 1.0);
	}

	/**
	 * Shrink the size of the nodes and adjust the offset depending on the
	 * shrink factor. Basic procedure: move the centre of the nodes according to
	 * the current scale and offset, then scale the node and move it towards the
	 * new centre.
	 */
	private void shrink(double factor, double xOffset, double yOffset, double xScale, double yScale) {
		double xCenter = getLayoutRectangle().getCenterX();
		// The accumulated offset moves the node toward its own centre, so shrinking keeps each
		// rectangle centred. For example, with centre 0.5 and factor 0.95, the offset grows by
		// 0.025, which gives 0.5 - 0.95 * 0.5.
		xOffset += (xCenter - factor * xCenter) * xScale;
		xScale *= factor;

		double yCenter = getLayoutRectangle().getCenterY();
		yOffset += (yCenter - factor * yCenter) * yScale;
		yScale *= factor;

		// These lines use the updated scale and offset, so each level is shrunk once more than its
		// parent and children stay inside their parent's margins.
		x = x * xScale + xOffset;
		width *= xScale;
		y = y * yScale + yOffset;
		height *= yScale;

		// The centre is read before this node's own rectangle changes, and children get the
		// accumulated transform.
		for (ITreeMapNode<?> child : getChildren()) {
			((CodeCityNode) child).shrink(factor, xOffset, yOffset, xScale, yScale);
		}
	}

}
