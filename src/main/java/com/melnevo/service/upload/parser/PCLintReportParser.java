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

/**
 * Parses PC-Lint reports in the XML format that Melnevo's own PC-Lint run uses: a {@code message} element per
 * message with the children {@code file}, {@code line}, {@code type}, {@code code} and {@code desc}. Messages
 * without a file (e.g. global wrap-up messages) are ignored.
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	/** Finding category of PC-Lint findings (as registered by the PC-Lint configuration). */
	private static final String CATEGORY = "pclint";

	/** Pattern of one message element. PC-Lint may write blanks after the opening angle bracket. */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("<\\s*message\\s*>(.*?)<\\s*/\\s*message\\s*>",
			Pattern.DOTALL);

	/** The messages read from the reports: file, line, code, description. */
	private final List<String[]> messages = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		// The report is read with regular expressions, not an XML parser; the reluctant group
		// keeps each message element separate.
		Matcher matcher = MESSAGE_PATTERN.matcher(report);
		while (matcher.find()) {
			String message = matcher.group(1);
			String code = getChild(message, "code");
			// Aborts the whole report, but messages matched before this one stay in the list.
			if (code == null) {
				throw new ReportParserException("PC-Lint message without code: " + message);
			}
			messages.add(new String[] { getChild(message, "file"), getChild(message, "line"), code,
					getChild(message, "desc") });
		}
	}

	/** Returns the unescaped text of the named child of the message or null. */
	private static String getChild(String message, String name) {
		// The name goes into the pattern unquoted, so it must not contain regex metacharacters.
		Matcher matcher = Pattern.compile("<\\s*" + name + "\\s*>(.*?)<\\s*/\\s*" + name + "\\s*>", Pattern.DOTALL)
				.matcher(message);
		if (!matcher.find()) {
			return null;
		}
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return matcher.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** {@inheritDoc} */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.PC_LINT, analysisProfile, projectName);
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		for (String[] message : messages) {
			String uniformPath = resolvePath(message[0]);
			// Messages without a file, or with a file that matches no uniform path, give no
			// finding.
			if (uniformPath == null) {
				continue;
			}
			// -1 stands for "no line" when the line is missing or not a plain number.
			int line = -1;
			if (message[1] != null && message[1].matches("\\d+")) {
				line = Integer.parseInt(message[1]);
			}
			addFindingForPath(uniformPath, createDetachedFinding(line, uniformPath, message[2], CATEGORY, message[3]));
		}
	}
}
