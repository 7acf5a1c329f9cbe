package com.melnevo.index.upload.roslyn.data;

import java.util.List;

/** Root of a Roslyn error log (SARIF) report, mapped from JSON. */
public class RoslynReport {

	/** The tool runs contained in the report (JSON field "runs"). */
	private List<RoslynAnalysisToolRun> runs;

	/** Returns the tool runs of the report (may be null if the report has none). */
	public List<RoslynAnalysisToolRun> getRuns() {
		// No empty list is substituted, so callers must check for null.
		return runs;
	}
}
