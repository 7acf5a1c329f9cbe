/*
 * Holds one timestamp for a method located by partition, uniform path and offset region; every
 * field is final and exposed through getters only.
 */
package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

public class AssociatedMethodTimestamp {

	private final long timestamp;

	private final String partition;

	private final String uniformPath;

	private final OffsetBasedRegion region;

	public AssociatedMethodTimestamp(String partition, String uniformPath, int regionStart, int regionEnd,
									 long timestamp) {
		this.partition = partition;
		this.timestamp = timestamp;
		// The region is built from the raw start and end offsets, so callers need no
		// OffsetBasedRegion of their own.
		this.region = new OffsetBasedRegion(regionStart, regionEnd);
		this.uniformPath = uniformPath;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public String getPartition() {
		return partition;
	}

	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	@Override
	public String toString() {
		return String.format("partition: %s, path: %s, region: %s, timestamp: %d", partition, uniformPath, region,
				timestamp);
	}

}
