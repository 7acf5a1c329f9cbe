/*
 * Reads Clang plist reports in two phases that share the clangFindings list. parse() runs a SAX
 * pass whose handler calls createClangFinding once per finding, which buffers the raw rule,
 * message, report path, line and statement path. collectFindings() later maps each report path to
 * a uniform path, rewrites the statement-path locations the same way and adds a DetachedFinding
 * per resolvable file. parse() must therefore run before collectFindings(); otherwise the list is
 * empty and nothing is added.
 */
package com.melnevo.service.upload.parser;

import com.melnevo.service.upload.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.cpp.clang.ClangReportReader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parses Clang reports.
 */
public class ClangReportParser extends FindingCollectingReportParserBase {

	/**
	 * Filled during parse() and only read in collectFindings().
	 */
	private final List<ClangFinding> clangFindings = new ArrayList<>();

	@Override
	public void parse(String report) throws ReportParserException {
		try {
			// The method reference makes the handler push each parsed finding into clangFindings.
			ClangReportReader.PlistHandler plistHandler = new ClangReportReader.PlistHandler(this::createClangFinding);
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), plistHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Stores the data as read from the report; no path is resolved yet.
	 */
	protected void createClangFinding(String ruleId, String message, String locationInReport, int lineNumber,
			ArrayList<StatementPathElement> statementPath) {
		clangFindings.add(new ClangFinding(ruleId, message, locationInReport, lineNumber, statementPath));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (ClangFinding clangFinding : clangFindings) {
			// May be null when the report path maps to no file, which is checked further down.
			String uniformPath = resolvePath(clangFinding.getLocationInReport());
			// Each element's location is cast to TextRegionLocation and replaced by a copy whose
			// uniform path is resolved, keeping the location string, raw offsets and raw lines.
			for (StatementPathElement element : clangFinding.statementPath) {
				TextRegionLocation location = (TextRegionLocation) element.getLocation();
				element.setLocation(new TextRegionLocation(location.getLocation(),
						resolvePath(location.getUniformPath()),
						location.getRawStartOffset(),
						location.getRawEndOffset(),
						location.getRawStartLine(),
						location.getRawEndLine()));
			}
			int lineNumber = clangFinding.getLineNumber();
			if (uniformPath == null) {
				continue;
			}
			// Offsets are set to -1 and start and end line are both the reported line, so the
			// region is the single line.
			ElementLocation location = new TextRegionLocation(uniformPath, uniformPath, -1, -1, lineNumber, lineNumber);

			DetachedFinding finding = new DetachedFinding(clangFinding.getRuleId(), "Clang", clangFinding.getMessage(),
					location);
			// Attaches the statement path whose element locations were rewritten above.
			finding.setStatementPath(clangFinding.statementPath);

			addFindingForPath(uniformPath, finding);
		}
	}

	/**
	 * Carries one finding's raw report data from parse() to collectFindings().
	 */
	private class ClangFinding {
		private final String ruleId;
		private final String message;
		private final String locationInReport;
		private final int lineNumber;
		private final ArrayList<StatementPathElement> statementPath;

		public ClangFinding(String ruleId, String message, String locationInReport, int lineNumber,
				ArrayList<StatementPathElement> statementPath) {
			this.ruleId = ruleId;
			this.message = message;
			this.locationInReport = locationInReport;
			this.lineNumber = lineNumber;
			this.statementPath = statementPath;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public String getLocationInReport() {
			return locationInReport;
		}

		public int getLineNumber() {
			return lineNumber;
		}
	}

}
