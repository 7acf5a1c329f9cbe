package com.melnevo.index.upload.roslyn.data;

/** A location entry of a Roslyn result, mapped from JSON. */
public class RoslynLocation {

	/** The physical location of the result (JSON field "resultFile"). */
	private RoslynPhysicalLocation resultFile;

	/** Returns the physical location of the result. */
	public RoslynPhysicalLocation getResultLocation() {
		// The field must keep the JSON name resultFile, even though the getter is named
		// differently.
		return resultFile;
	}
}
