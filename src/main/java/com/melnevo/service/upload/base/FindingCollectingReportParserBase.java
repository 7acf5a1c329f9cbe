package com.melnevo.service.upload.base;

import com.melnevo.service.upload.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * {@link ReportParserBase} implementation that collects element findings.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** Map of file paths to their findings. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	/** Adds finding to the map, creating the necessary list. */
	protected final void addFindingForPath(String path, DetachedFinding finding) {
		// Findings are grouped per path so that each path yields exactly one import info, however
		// many findings it has.
		List<DetachedFinding> findings = findingsByPath.get(path);
		if (findings == null) {
			findings = new ArrayList<>();
			findingsByPath.put(path, findings);
		}

		findings.add(finding);
	}

	/**
	 * Adds a region finding to this map.
	 * 
	 * @param message
	 *            Finding message.
	 * @param groupName
	 *            Finding tool group.
	 * @param categoryName
	 *            Finding tool group category.
	 * @param uniformPath
	 *            Path to the element.
	 * @param startLine
	 *            1-based region start line.
	 * @param endLine
	 *            1-based region end line.
	 */
	protected final void addRegionFinding(String message, String groupName, String categoryName, String uniformPath,
			int startLine, int endLine) {
		// Passing -1 for both offsets keeps the region line-based; only startLine and endLine
		// locate the finding.
		ElementLocation location = new TextRegionLocation(uniformPath, uniformPath, -1, -1, startLine, endLine);
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location);
		addFindingForPath(uniformPath, finding);
	}

	/**
	 * Adds a file-level {@link DetachedFinding} for the given path.
	 * 
	 * @param message
	 *            Finding message.
	 * @param groupName
	 *            Finding tool group.
	 * @param categoryName
	 *            Finding tool group category.
	 * @param uniformPath
	 *            Path to the element.
	 */
	protected final void addFileFinding(String message, String groupName, String categoryName, String uniformPath) {
		// A plain element location carries no region, so the finding applies to the whole file.
		ElementLocation location = new ElementLocation(uniformPath, uniformPath);
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location);
		addFindingForPath(uniformPath, finding);
	}

	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Subclasses fill the map here, so the map is empty until this call and every path it
		// holds has at least one finding.
		collectFindings();

		List<ExternalAnalysisImportInfo> importInfos = new ArrayList<>();
		// Order follows HashMap iteration, so import infos come out in no fixed order.
		for (String path : findingsByPath.keySet()) {
			importInfos
					.add(new ExternalAnalysisImportInfo(path, null, findingsByPath.get(path), null, null, null, null));
		}

		return new ExternalAnalysisImportInfos(importInfos);
	}

	/**
	 * Collect the findings from the report.
	 * 
	 * @throws StorageException
	 *             see {@link StorageException}
	 */
	protected abstract void collectFindings() throws StorageException;

	/** Creates a new {@link DetachedFinding} with the given properties. */
	protected DetachedFinding createDetachedFinding(int lineNumber, String uniformPath, String ruleId,
			String categoryName, String message) {
		// Zero, negative or missing line numbers all land on line 1, e.g. lineNumber -3 gives a
		// one-line region at line 1.
		if (lineNumber < 1) {
			// anchor findings without a valid line number to the first line of the file
			lineNumber = 1;
		}
		// Start and end line are equal, so the region always covers exactly one line.
		ElementLocation location = new TextRegionLocation(uniformPath, uniformPath, -1, -1, lineNumber, lineNumber);

		return new DetachedFinding(ruleId, categoryName, message, location);
	}

}
