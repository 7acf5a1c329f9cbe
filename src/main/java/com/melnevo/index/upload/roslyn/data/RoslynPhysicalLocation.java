package com.melnevo.index.upload.roslyn.data;

/** A file and text region in a Roslyn report, mapped from JSON. */
public class RoslynPhysicalLocation {

	/** The URI of the file as written by the compiler. */
	private String uri;

	/** The text region in the file. */
	private RoslynTextRegion region;

	/** Returns the full URI of the file as given in the report. */
	public String getFullUri() {
		// Returned as written in the report; it is not parsed or resolved here.
		return uri;
	}

	/** Returns the text region in the file. */
	public RoslynTextRegion getRegion() {
		// Null when the JSON has no region.
		return region;
	}
}
