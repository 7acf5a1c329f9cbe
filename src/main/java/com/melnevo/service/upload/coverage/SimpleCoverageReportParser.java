package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses coverage reports in the simple text format.
 * 
 * This format contains one line per element, where elements are either file paths or line numbers in the last preceding
 * file path.
 */
public class SimpleCoverageReportParser extends CoverageReportParserBase {
	/** Pattern matching one line number */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]+$");

	/**
	 * Each non-blank line is either a file path, which becomes the current target, or a line
	 * number for that target. Example: "a.c", "3", "b.c", "7" marks line 3 of a.c and line 7 of
	 * b.c as fully covered.
	 */
	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever retriever) throws ReportParserException {
		LineCoverageInfo info = null;

		String[] lines = StringUtils.splitLines(report);
		for (int i = 0; i < lines.length; i++) {
			// Lines are trimmed, so surrounding whitespace neither stops a number from matching
			// nor becomes part of a path.
			String line = lines[i].trim();

			if (!StringUtils.isEmpty(line)) {
				if (NUMBER_PATTERN.matcher(line).matches()) {
					// A number that appears before any path has no file to attach to, so it is
					// rejected. The reported line is 1-based.
					if (info == null) {
						throw new ReportParserException(
								"Found line number without preceding file path in line " + (i + 1) + ": " + line);
					}

					// The pattern only admits digits, but a very long digit run can still overflow
					// int and throw NumberFormatException here.
					info.addLineCoverage(Integer.parseInt(line), ELineCoverage.FULLY_COVERED);
				} else {
					// Any line that is not purely digits is treated as a path, including a path
					// made only of digits with a separator.
					info = retriever.retrieve(line);
				}
			}
		}
	}
}
