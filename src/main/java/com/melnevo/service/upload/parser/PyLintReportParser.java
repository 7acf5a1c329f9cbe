package com.melnevo.service.upload.parser;

import com.melnevo.service.upload.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses Pylint reports in the parseable text format ({@code --output-format=parseable}), one message per line, e.g.
 * {@code src/a.py:12: [C0111(missing-docstring), Foo.bar] Missing method docstring}. Other lines are ignored.
 */
public class PyLintReportParser extends FindingCollectingReportParserBase {

	/** Finding category of Pylint findings (as registered by the Pylint configuration). */
	private static final String CATEGORY = "pylint";

	/** Pattern of one message: path, line, message id, optional symbol and object, message text. */
	private static final Pattern MESSAGE_PATTERN = Pattern
			.compile("^(.+?):(\\d+):\\s*\\[([A-Z]\\d{4})(?:\\(([\\w-]+)\\))?(?:,\\s*([^\\]]*))?\\]\\s*(.*)$");

	/** The messages read from the reports: path, line, rule id, message. */
	private final List<String[]> messages = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		for (String line : StringUtils.splitLines(report)) {
			// Trimmed so that leading blanks or a trailing carriage return do not prevent a match.
			Matcher matcher = MESSAGE_PATTERN.matcher(line.trim());
			if (matcher.matches()) {
				// Symbol (group 4) and object (group 5) are dropped, e.g. "src/a.py:12:
				// [C0111(missing-docstring), Foo.bar] Missing method docstring" gives {"src/a.py",
				// "12", "C0111", "Missing method docstring"}.
				messages.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(6) });
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.PYLINT, analysisProfile, projectName);
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		for (String[] message : messages) {
			String uniformPath = resolvePath(message[0]);
			if (uniformPath != null) {
				// Group 2 only matched digits, so the line is always given here and never -1.
				addFindingForPath(uniformPath, createDetachedFinding(Integer.parseInt(message[1]), uniformPath,
						message[2], CATEGORY, message[3]));
			}
		}
	}
}
