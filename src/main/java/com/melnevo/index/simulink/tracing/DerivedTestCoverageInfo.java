package com.melnevo.index.simulink.tracing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Test coverage of the blocks of a Simulink model, derived from the line
 * coverage of the code generated from it: a block is covered if one of the
 * lines generated for it is covered.
 */
public class DerivedTestCoverageInfo implements Serializable {

	/**
	 * Stored values are serialized, so changing the fields may need a new value here for old
	 * entries to load.
	 */
	private static final long serialVersionUID = 1L;

	/** The coverage of the blocks (block ID to covered) by the generated source file. */
	private final HashMap<String, HashMap<String, Boolean>> blockCoverageBySource = new HashMap<>();

	/** Timestamp of the coverage data. */
	private long timestamp;

	/** Replaces the coverage of the blocks derived from the source file. */
	public void setBlockCoverage(String sourceUniformPath, Map<String, Boolean> blockCoverage) {
		// Copied, so later changes to the caller's map do not reach stored coverage.
		blockCoverageBySource.put(sourceUniformPath, new HashMap<>(blockCoverage));
	}

	/** Removes the coverage derived from the source file; returns whether coverage is left. */
	public boolean removeSource(String sourceUniformPath) {
		// Removing an unknown path changes nothing.
		blockCoverageBySource.remove(sourceUniformPath);
		// False tells the caller the whole entry can be dropped, as the coverage synchronizer
		// does.
		return !blockCoverageBySource.isEmpty();
	}

	/** Returns the uniform paths of the generated source files. */
	public Stream<String> getSourceUniformPathAsStream() {
		// A stream over the live key set; the map must not change while it is consumed.
		return blockCoverageBySource.keySet().stream();
	}

	/** Sets the timestamp of the coverage data. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
