package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Base class for information about a method located by uniform path and region. */
public abstract class MethodInfoBase {

	/** The uniform path of the file containing the method. */
	protected final String uniformPath;

	/** The region of the method in the file. */
	protected final OffsetBasedRegion region;

	/** The method info (may be null if no method is known at this location). */
	protected final AssociatedMethodInfo methodInfo;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion region, AssociatedMethodInfo methodInfo) {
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
}
