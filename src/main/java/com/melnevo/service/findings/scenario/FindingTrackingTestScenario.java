package com.melnevo.service.findings.scenario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A scenario for the finding tracking that contains the old and new file
 * contents and the findings collected for them.
 */
public class FindingTrackingTestScenario {

	/** Map containing the old files. */
	final Map<String, TokenElementInfo> oldFiles = new HashMap<>();

	/** Map containing the new files. */
	final Map<String, TokenElementInfo> newFiles = new HashMap<>();

	/** Old collected findings. */
	final ArrayList<TrackedFinding> oldFindings = new ArrayList<>();

	/** New collected findings. */
	final ArrayList<TrackedFinding> newFindings = new ArrayList<>();

	/** Adds an old file */
	public void addOldFile(TokenElementInfo info, ArrayList<TrackedFinding> findings) {
		// Keyed by uniform path, so adding the same path again replaces the content, but its
		// findings are appended a second time.
		oldFiles.put(info.getUniformPath(), info);
		oldFindings.addAll(findings);
	}

	/** Adds a new file. */
	public void addNewFile(TokenElementInfo info, ArrayList<TrackedFinding> findings) {
		// Works like addOldFile: a repeated path replaces the content and appends its findings
		// again.
		newFiles.put(info.getUniformPath(), info);
		newFindings.addAll(findings);
	}

}
