package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/** A node inside a tree map dedicated to be a method. */
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	/**
	 * Marks a node without execution data; it is negative, so it cannot clash with a real count of
	 * zero or more.
	 */
	public static final long NO_COUNT_AVAILABLE = -1L;
	private final OffsetBasedRegion region;
	private final String methodName;
	private final ETestGapState state;
	private long count;

	/**
	 * Required by XStream to serialize this {@link MethodBasedTreeMapNode} to XML.
	 */
	public MethodBasedTreeMapNode() {
		// The empty path makes this a root node; findOrCreateNode builds child paths by
		// concatenating onto it.
		this("");
	}

	/**
	 * Build a simple node with a unitform path and no actual content.
	 */
	public MethodBasedTreeMapNode(String uniformPath) {
		// A zero-length region and area 0 mark a structural directory or file node; its area is
		// set later by recalculateAreaAggregates.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0, ETestGapState.NA);
	}

	/**
	 * Creates a new treemap node without an execution count.
	 *
	 * @param uniformPath uniquely identifies the resource represented by this
	 *                                   node.
	 * @param region the region of the method.
	 * @param methodName the name of the method.
	 * @param area the area of the {@link MethodBasedTreeMapNode} which determines the size of the element in the final
	 * 			treemap rendering.
	 * @param state the Test Gap state of the node.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName,
								  double area, ETestGapState state) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.state = state;
		// Nodes made from a Test Gap state carry no execution count, so the count serializer
		// leaves the count out.
		this.count = NO_COUNT_AVAILABLE;
	}

	/**
	 * Creates a new treemap node with the passed {@code region} and {@code methodName} that is highlighted based on the
	 * given count. If the given count is 0 the node is considered to be {@link ETestGapState#NOT_EXECUTED}, otherwise
	 * it is considered to be {@link ETestGapState#EXECUTED}.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName,
								  double area, long count) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.count = count;

		// Only an exact zero means not executed; any other value, including NO_COUNT_AVAILABLE,
		// gives EXECUTED.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	/**
	 * Sets rectangle area.
	 */
	public void setArea(double area) {
		this.area = area;
	}

	/**
	 * Sets the count.
	 */
	public void setCount(long count) {
		this.count = count;
	}

	/** Returns the method name */
	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getText() {
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ methodName;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getWidth() {
		return this.width;
	}

	public double getHeight() {
		return this.height;
	}

	public ETestGapState getState() {
		return state;
	}

	public OffsetBasedRegion getRegion() {
		return region;
	}

	public long getCount() {
		return count;
	}

	/** Finds a child of {@code root} with uniform path or creates it on the fly. */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		// Walks the path one segment at a time and creates any missing intermediate node, so
		// repeated calls with the same path reuse the nodes.
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		MethodBasedTreeMapNode currentNode = root;
		for (String part : parts) {
			MethodBasedTreeMapNode child = currentNode.getChild(part);
			if (child == null) {
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new MethodBasedTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}
			currentNode = child;
		}
		return currentNode;
	}

	/**
	 * Create a {@link MethodBasedTreeMapNode} from the given {@link UsageInfo}
	 */
	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}
		// The area is the region length, so larger methods get proportionally larger rectangles.
		return new MethodBasedTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(), methodName,
				usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}

}
