package org.solmerio.engine.abap.util;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Finds the regions of class includes in the complete source of an ABAP class: the sections of the class definition
 * and the method implementations.
 */
public class ClassIncludeUtils {

	/** Length of the padded class name in include names. */
	private static final int CLASS_NAME_LENGTH = 30;

	/**
	 * Returns the location of the method implementation of a method include (CMxxx). Method includes are numbered
	 * in base 36 in the order of the methods; the n-th METHOD ... ENDMETHOD block of the source is taken.
	 */
	public static TextRegionLocation getLocationForMethodInclude(ITokenElement element, String includeName,
			ISolmeRioLogger logger) throws SolmeRioException {
		// The text after the 30 padded name characters and "CM" is a base 36 number, since
		// MAX_RADIX is 36. For example, "CM00A" gives 10 and "CM010" gives 36. A suffix that is
		// not base 36 throws NumberFormatException.
		int number = Integer.parseInt(includeName.substring(CLASS_NAME_LENGTH + 2), Character.MAX_RADIX);
		List<IToken> tokens = element.getTokens(logger);
		int count = 0;
		for (int i = 0; i < tokens.size(); i++) {
			// The count only goes up for METHOD statements, because && short-circuits. The first
			// method is therefore number 1, and number 0 never matches and ends in the exception
			// below.
			if (isStatementStart(tokens, i, "method") && ++count == number) {
				// If there is no ENDMETHOD, the region runs to the last token.
				int end = findStatementStart(tokens, i + 1, "endmethod");
				return createLocation(element, tokens, i, end);
			}
		}
		throw new SolmeRioException("No method implementation for include " + includeName + " in "
				+ element.getUniformPath());
	}

	/**
	 * Returns the location of a visibility section (public, protected or private) of the class definition: from the
	 * section statement up to the next section or the end of the class definition.
	 */
	public static TextRegionLocation getLocationForVisibilitySectionInclude(ITokenElement element,
			ISolmeRioLogger logger, String visibility) throws SolmeRioException {
		List<IToken> tokens = element.getTokens(logger);
		// The bound keeps i + 1 valid for the "section" lookahead.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (isStatementStart(tokens, i, visibility) && "section".equalsIgnoreCase(tokens.get(i + 1).getText())) {
				int end = i + 2;
				// Stops at ENDCLASS or at any statement start followed by "section", which is the
				// next visibility section. Otherwise it stops at the end of the tokens.
				while (end < tokens.size() && !isStatementStart(tokens, end, "endclass")
						&& !(end + 1 < tokens.size() && "section".equalsIgnoreCase(tokens.get(end + 1).getText())
								&& isStatementStart(tokens, end, tokens.get(end).getText()))) {
					end++;
				}
				// end is the first token after the section, so end - 1 is its last token, usually
				// the period before the next section.
				return createLocation(element, tokens, i, end - 1);
			}
		}
		throw new SolmeRioException("No " + visibility + " section in " + element.getUniformPath());
	}

	/** Returns the index of the next statement starting with the keyword (the last token if there is none). */
	private static int findStatementStart(List<IToken> tokens, int start, String keyword) {
		for (int i = start; i < tokens.size(); i++) {
			if (isStatementStart(tokens, i, keyword)) {
				return i;
			}
		}
		return tokens.size() - 1;
	}

	/** Returns whether the token at the index has the text and starts a statement (follows a period or is first). */
	private static boolean isStatementStart(List<IToken> tokens, int index, String keyword) {
		// The keyword is compared without case. The first token always counts as a statement
		// start.
		return keyword.equalsIgnoreCase(tokens.get(index).getText())
				&& (index == 0 || ".".equals(tokens.get(index - 1).getText()));
	}

	/** Creates the location from the start token to the end token (inclusive). */
	private static TextRegionLocation createLocation(ITokenElement element, List<IToken> tokens, int start, int end)
			throws SolmeRioException {
		return ResourceUtils.createTextRegionLocationForFilteredOffsets(element, tokens.get(start).getOffset(),
				tokens.get(end).getEndOffset());
	}
}
