/*
 * Immutable description of a named coverage source, holding its first and last timestamps and
 * whether it is flagged as a project.
 */
package com.melnevo.index.testgap;

public class CoverageSourceInfo {

	private final String name;

	private final long firstTimestamp;
	private final long lastTimestamp;
	private final boolean isProject;

	public CoverageSourceInfo(String name, long firstTimestamp, long lastTimestamp, boolean isProject) {
		this.name = name;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.isProject = isProject;
	}

	public String getName() {
		return name;
	}

	public long getFirstTimestamp() {
		return firstTimestamp;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public boolean isProject() {
		return isProject;
	}

}
