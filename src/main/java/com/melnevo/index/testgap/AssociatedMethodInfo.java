/*
 * Pairs a method's MethodInfo data with the uniform path and offset region that locate it in a
 * source file. The public constructor takes every MethodInfo field from an existing info.
 * cloneWithCrossAnnotationKeys yields a copy that differs only in its cross-annotation keys.
 * Instances sort by path, then by region, and getKey builds their index key from those same two
 * values.
 */
package com.melnevo.index.testgap;

import java.util.Set;

import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

public class AssociatedMethodInfo extends MethodInfo implements Comparable<AssociatedMethodInfo> {

	private static final long serialVersionUID = 1L;

	private final String uniformPath;

	private final OffsetBasedRegion region;

	public AssociatedMethodInfo(String path, OffsetBasedRegion region, MethodInfo valueInfo) {
		super(valueInfo.getMethodName(), valueInfo.getCreationTimestamp(), valueInfo.getLastChangedTimestamp(),
				valueInfo.getHash(), valueInfo.getLastInfoUpdateCommit(), valueInfo.getPredecessorCommitsWithKeys(),
				valueInfo.getCrossAnnotationKeys());
		this.uniformPath = path;
		this.region = region;
	}

	/**
	 * Reuses the path, region and all other fields of the given info by reference; only the
	 * cross-annotation key set is replaced.
	 */
	private AssociatedMethodInfo(AssociatedMethodInfo assoicatedMethodInfo, Set<String> crossAnnotationKeys) {
		super(assoicatedMethodInfo.getMethodName(), assoicatedMethodInfo.getCreationTimestamp(),
				assoicatedMethodInfo.getLastChangedTimestamp(), assoicatedMethodInfo.getHash(),
				assoicatedMethodInfo.getLastInfoUpdateCommit(),
				assoicatedMethodInfo.getPredecessorCommitsWithKeys(), crossAnnotationKeys);
		this.uniformPath = assoicatedMethodInfo.uniformPath;
		this.region = assoicatedMethodInfo.region;
	}

	@Override
	public String toString() {
		return String.format("Path: %s, region: %s, method name: %s", uniformPath, region, getMethodName());
	}

	/** Get method's uniform path */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Get methods region within the source file */
	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	@Override
	public int compareTo(AssociatedMethodInfo o) {
		// A null argument sorts before this instance.
		if (o == null) {
			return 1;
		}
		// Compares paths first; regions decide only when paths are equal, so two methods in one
		// file are ordered by their regions.
		return ObjectUtils.compareInOrder(() -> uniformPath.compareTo(o.uniformPath),
				() -> region.compareTo(o.region));
	}

	public String getKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(Set<String> crossAnnotationKeys) {
		return new AssociatedMethodInfo(this, crossAnnotationKeys);
	}

}
