package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfo;

/** Wrapper class for passing matched regions and their method infos between the matching and truth value determination
 * step. */
public class MatchedRegionWrapper {

	/**
	 * Set by the caller; it decides whether the old region's cross annotation keys and change time
	 * are carried over.
	 */
	private final boolean wasRefactored;
	private final MatchRegion region;
	private final MethodInfo methodInfo;

	/**
	 * Region or method info may be null; the creator then records a dummy predecessor.
	 */
	public MatchedRegionWrapper(MatchRegion region, MethodInfo methodInfo, boolean newRegionWasRefactored) {
		this.region = region;
		this.wasRefactored = newRegionWasRefactored;
		this.methodInfo = methodInfo;
	}

	public MatchRegion getRegion() {
		return region;
	}

	public boolean wasRefactored() {
		return wasRefactored;
	}

	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

}
