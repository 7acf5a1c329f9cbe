package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The new and old regions of an analyzed file and the methods detected in them. */
class MethodRegionMatching implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Regions of the analyzed file in the new and in the old version.
	 */
	final List<MatchRegion> newRegions = new ArrayList<>();
	final List<MatchRegion> oldRegions = new ArrayList<>();

	/**
	 * Method info containers of the file's regions; the key format is decided by whoever fills the
	 * map.
	 */
	final Map<String, MethodInfoContainer> detectedMethodsInRegions = new HashMap<>();

	public MethodRegionMatching() {
	}

	/**
	 * Leaves only regions that still lack a partner, for later matching passes.
	 */
	public void removeMatchedRegions() {
		newRegions.removeIf(MatchRegion::isMatched);
		oldRegions.removeIf(MatchRegion::isMatched);
	}


}
