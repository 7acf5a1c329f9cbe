package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Tree map layout that mixes two algorithms per node: the children are laid out both by slice-and-dice (in their
 * given order, sliced along the longer side) and by the squarified algorithm (sorted by decreasing area, rows
 * chosen to keep the rectangles close to squares). The layout whose worst aspect ratio is better wins; on a tie
 * slice-and-dice is taken, as it keeps the order of the children. The areas of the nodes must be up to date
 * (see {@link ITreeMapNode#recalculateAreaAggregates()}).
 */
public class MixedTreeMapAlgorithm {

	/** Lays out the given node and all its descendants into the given rectangle. */
	public void layout(ITreeMapNode<?> node, Rectangle2D rectangle) {
		// Set before the leaf check, so that leaves get their rectangle too.
		node.setLayoutRectangle(rectangle);
		List<? extends ITreeMapNode<?>> children = node.getChildren();
		if (children.isEmpty()) {
			return;
		}

		double[] areas = new double[children.size()];
		double total = 0;
		for (int i = 0; i < areas.length; i++) {
			// Negative areas are clamped to 0, so they take no space and cannot shrink the total.
			areas[i] = Math.max(0, children.get(i).getArea());
			total += areas[i];
		}

		Rectangle2D[] rectangles = new Rectangle2D[areas.length];
		// With no area or no room, every child gets an empty rectangle at the corner. The
		// recursion below still reaches all descendants.
		if (total <= 0 || rectangle.isEmpty()) {
			Arrays.setAll(rectangles, i -> emptyAt(rectangle.getX(), rectangle.getY()));
		} else {
			// Scale the areas so that they sum up to the area of the rectangle.
			double scale = rectangle.getWidth() * rectangle.getHeight() / total;
			for (int i = 0; i < areas.length; i++) {
				areas[i] *= scale;
			}
			Rectangle2D[] sliced = sliceAndDice(areas, rectangle);
			Rectangle2D[] squarified = squarify(areas, rectangle);
			// The relative tolerance sends near-ties caused by floating-point error to
			// slice-and-dice.
			rectangles = worstAspectRatio(sliced) <= worstAspectRatio(squarified) * (1 + 1e-9) ? sliced : squarified;
		}

		// Both layouts index rectangles like the children, so either result fits.
		for (int i = 0; i < rectangles.length; i++) {
			layout(children.get(i), rectangles[i]);
		}
	}

	/** Slices the rectangle along its longer side into stripes of the given (scaled) areas. */
	private static Rectangle2D[] sliceAndDice(double[] areas, Rectangle2D rectangle) {
		Rectangle2D[] result = new Rectangle2D[areas.length];
		// A square counts as horizontal.
		boolean horizontal = rectangle.getWidth() >= rectangle.getHeight();
		double offset = 0;
		for (int i = 0; i < areas.length; i++) {
			if (horizontal) {
				// Dividing by the full height makes the stripes fill the width exactly: an area of
				// 20 with height 5 gives width 4.
				double width = areas[i] / rectangle.getHeight();
				result[i] = new Rectangle2D.Double(rectangle.getX() + offset, rectangle.getY(), width,
						rectangle.getHeight());
				offset += width;
			} else {
				double height = areas[i] / rectangle.getWidth();
				result[i] = new Rectangle2D.Double(rectangle.getX(), rectangle.getY() + offset, rectangle.getWidth(),
						height);
				offset += height;
			}
		}
		return result;
	}

	/**
	 * Squarified layout: the children (by decreasing area) are put into rows along the shorter side of the
	 * remaining rectangle as long as adding a child does not worsen the worst aspect ratio of the row.
	 */
	private static Rectangle2D[] squarify(double[] areas, Rectangle2D rectangle) {
		Rectangle2D[] result = new Rectangle2D[areas.length];
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < areas.length; i++) {
			// Zero areas would make a row's minimum 0 and its ratio infinite, so they are placed
			// empty instead.
			if (areas[i] > 0) {
				order.add(i);
			} else {
				result[i] = emptyAt(rectangle.getX(), rectangle.getY());
			}
		}
		// List.sort is stable, so equal areas keep the order of the children.
		order.sort(Comparator.comparingDouble((Integer i) -> areas[i]).reversed());

		Rectangle2D.Double remaining = new Rectangle2D.Double(rectangle.getX(), rectangle.getY(),
				rectangle.getWidth(), rectangle.getHeight());
		List<Integer> row = new ArrayList<>();
		for (int index : order) {
			// Recomputed for each child because the remaining rectangle shrinks after every row.
			double side = Math.min(remaining.width, remaining.height);
			// Passing 0 gives the ratio of the row as it is. The row is closed when the next child
			// would worsen it.
			if (!row.isEmpty() && rowWorst(row, areas, side, areas[index]) > rowWorst(row, areas, side, 0)) {
				layoutRow(row, areas, remaining, result);
				row.clear();
			}
			row.add(index);
		}
		// Flushes the last row. With no positive areas the row is empty, and layoutRow returns at
		// once.
		layoutRow(row, areas, remaining, result);
		return result;
	}

	/**
	 * Returns the worst aspect ratio of the row laid out along a side of the given length, optionally with an
	 * additional area (0 for none).
	 */
	private static double rowWorst(List<Integer> row, double[] areas, double side, double additional) {
		double sum = additional;
		// Starting at MAX_VALUE keeps an additional area of 0 from becoming the minimum.
		double min = additional > 0 ? additional : Double.MAX_VALUE;
		double max = additional;
		for (int index : row) {
			sum += areas[index];
			min = Math.min(min, areas[index]);
			max = Math.max(max, areas[index]);
		}
		double sideSquare = side * side;
		double sumSquare = sum * sum;
		// For example, side 4 with areas {8, 8} gives sum 16, 16*8/256 = 0.5 and 256/(16*8) = 2,
		// so the result is 2.
		return Math.max(sideSquare * max / sumSquare, sumSquare / (sideSquare * min));
	}

	/** Places the row at the shorter side of the remaining rectangle and cuts it off from there. */
	private static void layoutRow(List<Integer> row, double[] areas, Rectangle2D.Double remaining,
			Rectangle2D[] result) {
		double sum = 0;
		for (int index : row) {
			sum += areas[index];
		}
		if (sum <= 0) {
			return;
		}
		// When the remaining rectangle is wide, the row runs along its height, which is the
		// shorter side.
		if (remaining.width >= remaining.height) {
			// Column at the left side.
			double width = sum / remaining.height;
			double y = remaining.y;
			for (int index : row) {
				double height = areas[index] / width;
				result[index] = new Rectangle2D.Double(remaining.x, y, width, height);
				y += height;
			}
			remaining.x += width;
			// Clamped because rounding can leave the width slightly below 0.
			remaining.width = Math.max(0, remaining.width - width);
		} else {
			// Row at the top side.
			double height = sum / remaining.width;
			double x = remaining.x;
			for (int index : row) {
				double width = areas[index] / height;
				result[index] = new Rectangle2D.Double(x, remaining.y, width, height);
				x += width;
			}
			remaining.y += height;
			remaining.height = Math.max(0, remaining.height - height);
		}
	}

	/** Returns the largest ratio of longer to shorter side among the non-empty rectangles. */
	private static double worstAspectRatio(Rectangle2D[] rectangles) {
		// Starting at 1 makes a set of only empty rectangles rate as perfect.
		double worst = 1;
		for (Rectangle2D rectangle : rectangles) {
			double shorter = Math.min(rectangle.getWidth(), rectangle.getHeight());
			// Empty rectangles are skipped to avoid dividing by zero.
			if (shorter > 0) {
				worst = Math.max(worst, Math.max(rectangle.getWidth(), rectangle.getHeight()) / shorter);
			}
		}
		return worst;
	}

	/** Returns an empty rectangle at the given position. */
	private static Rectangle2D emptyAt(double x, double y) {
		return new Rectangle2D.Double(x, y, 0, 0);
	}
}
