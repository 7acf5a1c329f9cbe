/*
 * Checks each line of an element's text for length beyond the configured maximum, indentation that
 * mixes tabs and spaces, and trailing whitespace; every finding covers exactly one line.
 */
package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Language independent formatting checks of each line: length, mixed indentation and trailing whitespace. */
@ASolmeRioProcessor(description = "Finds overlong lines, mixed indentation and trailing whitespace in the changed elements.")
public class FormattingAnalysis extends TokenElementFindingsAnalysisBase {

	/** The number of characters a line may have at most. */
	@ASolmeRioFieldParameter(parameter = "max-line-length", attribute = "value", optional = true, description = "The number of characters a line may have at most.")
	public int maxLineLength = 120;

	/** Constructor. */
	public FormattingAnalysis() {
		super("formatting", "Formatting");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAnalyzed(ELanguage language) {
		return IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES.contains(language);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyze(ITokenElement element, TokenElementInfo info, List<IndexFinding> findings)
			throws SolmeRioException {
		// The limit -1 keeps trailing empty strings, so "a\n" gives ["a", ""] and index i is
		// always line i + 1.
		String[] lines = element.getTextContent().split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// The length excludes the line break; with the default of 120, a line of 121
			// characters is reported.
			if (line.length() > maxLineLength) {
				addLineFinding(findings, element, "line-too-long", "Line is longer than " + maxLineLength
						+ " characters (" + line.length() + ")", i + 1, i + 1);
			}
			// The indentation is the leading whitespace, e.g. "\t  x" gives "\t  ", which holds
			// both a tab and a space and is reported; on a whitespace-only line it is the whole
			// line.
			String indentation = line.substring(0, line.length() - line.stripLeading().length());
			if (indentation.indexOf('\t') >= 0 && indentation.indexOf(' ') >= 0) {
				addLineFinding(findings, element, "mixed-indentation", "Line is indented with tabs and spaces", i + 1,
						i + 1);
			}
			// Blank lines are excluded, so a whitespace-only line gets no trailing-whitespace
			// finding, though it can still count as mixed indentation.
			if (!line.isBlank() && Character.isWhitespace(line.charAt(line.length() - 1))) {
				addLineFinding(findings, element, "trailing-whitespace", "Line ends with whitespace", i + 1, i + 1);
			}
		}
	}
}
