package com.melnevo.index.upload.roslyn.data;

/** Description of the analysis tool that produced a Roslyn run, mapped from JSON. */
public class RoslynAnalysisTool {

	/** The name of the tool. */
	private String name;

	/** Returns the name of the tool. */
	public String getName() {
		// Null when the JSON has no name.
		return name;
	}
}
