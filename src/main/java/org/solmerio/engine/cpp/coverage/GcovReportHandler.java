package org.solmerio.engine.cpp.coverage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses gcov output (*.gcov files, possibly several concatenated). Each line
 * has the form "count:line:source"; the file is given by the "Source:" entry
 * of line 0. A count of "-" marks non-coverable lines, "#####" or "====="
 * unexecuted lines, and a count with '*' suffix lines with unexecuted blocks.
 * The intermediate format ("file:" and "lcount:line,count" entries) is
 * supported as well.
 */
public class GcovReportHandler {

	/** Pattern of a line of the gcov text format. */
	private static final Pattern GCOV_LINE_PATTERN = Pattern.compile("^\\s*([^:]+):\\s*(\\d+):(.*)$");

	/** The retriever for the coverage infos. */
	private final LineCoverageInfoRetriever retriever;

	/** Constructor. */
	public GcovReportHandler(LineCoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Parses the report and stores the coverage. */
	public void handleReport(String report) throws SolmeRioException {
		LineCoverageInfo info = null;
		String[] lines = StringUtils.splitLines(report);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Intermediate-format entries are checked before the text pattern; "file:" switches
			// the current file.
			if (line.startsWith("file:")) {
				info = retriever.retrieve(line.substring(5).trim());
				continue;
			}
			if (line.startsWith("lcount:")) {
				checkFileKnown(info, i);
				String[] parts = line.substring(7).split(",");
				info.addLineCoverage(parseNumber(parts[0], i), coverageForCount(parts[1].trim()));
				continue;
			}
			Matcher matcher = GCOV_LINE_PATTERN.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			String count = matcher.group(1).trim();
			int lineNumber = parseNumber(matcher.group(2), i);
			if (lineNumber == 0) {
				String source = matcher.group(3);
				if (source.startsWith("Source:")) {
					info = retriever.retrieve(source.substring(7).trim());
				}
				continue;
			}
			// Non-coverable lines are skipped even before any file is known.
			if (count.equals("-")) {
				continue;
			}
			checkFileKnown(info, i);
			info.addLineCoverage(lineNumber, coverageForCount(count));
		}
	}

	/** Returns the coverage for a gcov execution count. */
	private static ELineCoverage coverageForCount(String count) {
		// "#####" and "=====" are tested before the '*' suffix.
		if (count.startsWith("#") || count.startsWith("=")) {
			return ELineCoverage.NOT_COVERED;
		}
		if (count.endsWith("*")) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		// Other characters become '0' before parsing, so "0" or "x" is not covered and "5" fully
		// covered; a count beyond the long range throws NumberFormatException.
		if (Long.parseLong(count.replaceAll("[^0-9]", "0")) == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}

	/** Parses a line number. */
	private static int parseNumber(String text, int index) throws SolmeRioException {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid number '" + text + "' in line " + (index + 1), e);
		}
	}

	/** Throws an exception if coverage is given before any source file. */
	private static void checkFileKnown(LineCoverageInfo info, int index) throws SolmeRioException {
		if (info == null) {
			throw new SolmeRioException("Coverage without source file in line " + (index + 1));
		}
	}
}
