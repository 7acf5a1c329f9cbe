package org.solmerio.engine.sourcecode.analysis.cs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses line coverage exported from XR.Baboon coverage databases as text.
 * Each record gives a source file, a (1-based) line and its hit count,
 * separated by '|', ',', ';' or tabs ("file|line|hits"); records with only
 * line and hits refer to the file of the previous record, and a line holding
 * just a path starts a new file. Lines not matching these forms (e.g. headers)
 * are ignored.
 */
public class XrBaboonReportHandler {

	/** Pattern of a record with file, line and hits. */
	private static final Pattern FILE_RECORD = Pattern.compile("^(.+?)\\s*[|,;\\t]\\s*(\\d+)\\s*[|,;\\t]\\s*(\\d+)$");

	/** Pattern of a record with line and hits only. */
	private static final Pattern LINE_RECORD = Pattern.compile("^(\\d+)\\s*[|,;\\t:]\\s*(\\d+)$");

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** Constructor. */
	public XrBaboonReportHandler(LineCoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Parses the report and stores the coverage. */
	public void handleReport(String report) {
		// Line-only records before the first file are dropped because there is no current info
		// yet.
		LineCoverageInfo info = null;
		for (String rawLine : StringUtils.splitLines(report)) {
			// Trimming allows surrounding whitespace; blank lines are skipped.
			String line = rawLine.trim();
			if (line.isEmpty()) {
				continue;
			}
			Matcher fileRecord = FILE_RECORD.matcher(line);
			Matcher lineRecord = LINE_RECORD.matcher(line);
			if (lineRecord.matches()) {
				if (info != null) {
					addCoverage(info, lineRecord.group(1), lineRecord.group(2));
				}
			} else if (fileRecord.matches()) {
				// Switches the current file, so following line-only records go to this file.
				info = retriever.retrieve(fileRecord.group(1));
				addCoverage(info, fileRecord.group(2), fileRecord.group(3));
			} else if (!line.contains(" ") && (line.contains("/") || line.contains("\\") || line.contains("."))) {
				info = retriever.retrieve(line);
			}
		}
	}

	/** Adds the coverage of a line with the given hits. */
	private static void addCoverage(LineCoverageInfo info, String line, String hits) {
		ELineCoverage coverage = ELineCoverage.NOT_COVERED;
		// Any positive hit count means fully covered and zero means not covered; this format never
		// yields partial coverage.
		if (Long.parseLong(hits) > 0) {
			coverage = ELineCoverage.FULLY_COVERED;
		}
		info.addLineCoverage(Integer.parseInt(line), coverage);
	}
}
