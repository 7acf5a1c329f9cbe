package com.melnevo.index.upload.roslyn.data;

import java.util.List;

/** Contains the tool description and the actual findings for a roslyn external tool run. */
public class RoslynAnalysisToolRun {
	/**
	 * Both fields stay null until their setters run; nothing here fills in defaults.
	 */
	private RoslynAnalysisTool tool;
	private List<RoslynResult> results;

	public RoslynAnalysisTool getTool() {
		return tool;
	}

	public void setTool(RoslynAnalysisTool tool) {
		this.tool = tool;
	}

	public List<RoslynResult> getResults() {
		return results;
	}

	public void setResults(List<RoslynResult> results) {
		this.results = results;
	}
}
