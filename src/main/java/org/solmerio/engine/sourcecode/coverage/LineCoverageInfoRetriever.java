package org.solmerio.engine.sourcecode.coverage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects line coverage infos by (report) path, creating them on first access. */
public class LineCoverageInfoRetriever {

	/** The infos by path. */
	private final Map<String, LineCoverageInfo> coverageData = new LinkedHashMap<>();

	/** Returns the info for the path, creating an empty (line accurate) one if necessary. */
	public LineCoverageInfo retrieve(String path) {
		// The LinkedHashMap keeps the order in which paths were first seen; new infos have
		// timestamp 0.
		return coverageData.computeIfAbsent(path, key -> new LineCoverageInfo(false));
	}

	/** Returns all collected infos by path. */
	public Map<String, LineCoverageInfo> getCoverageData() {
		// Returns the live map, so changes by the caller affect later retrieve calls.
		return coverageData;
	}
}
