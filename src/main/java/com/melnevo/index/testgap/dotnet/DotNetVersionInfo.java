package com.melnevo.index.testgap.dotnet;

import java.io.Serializable;

/** A program version of a .NET project and the timestamp of its first upload. */
public class DotNetVersionInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The program version. */
	private final String version;

	/** The timestamp of the first upload of the version. */
	private final long timestamp;

	/** Constructor. */
	public DotNetVersionInfo(String version, long timestamp) {
		this.version = version;
		// Fixed serialVersionUID with Java serialization, so stored instances depend on these two
		// fields' names and types.
		this.timestamp = timestamp;
	}
}
