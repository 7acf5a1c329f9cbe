package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Base class for information about a method located by uniform path and region. Ordered by uniform path, then by
 * region start.
 */
public abstract class MethodInfoBase implements Comparable<MethodInfoBase> {

	/** The uniform path of the file containing the method. */
	protected final String uniformPath;

	/** The region of the method in the file. */
	protected final OffsetBasedRegion region;

	/** The method info (may be null if no method is known at this location). */
	protected final AssociatedMethodInfo methodInfo;

	/**
	 * The path under which the method's file is shown if it differs from the uniform path, e.g. the virtual path
	 * of the file below an architecture component (null if none).
	 */
	private String uniformPathToFile;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion region, AssociatedMethodInfo methodInfo) {
		// Nothing is checked here, but compareTo dereferences uniformPath and region, so both must
		// be non-null for sorting.
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodInfo = methodInfo;
	}

	/** Returns the uniform path of the file containing the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in the file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	/** Returns the method info (may be null). */
	public AssociatedMethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** Sets the path under which the method's file is shown (see {@link #uniformPathToFile}). */
	public void setUniformPathToFile(String uniformPathToFile) {
		// Null means the file is shown under its uniform path.
		this.uniformPathToFile = uniformPathToFile;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MethodInfoBase other) {
		// Only path and region take part in ordering. Two instances at the same location compare
		// as 0 even when their method infos or display paths differ.
		int result = uniformPath.compareTo(other.uniformPath);
		if (result != 0) {
			return result;
		}
		return region.compareTo(other.region);
	}
}
