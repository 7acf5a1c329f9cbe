package eu.galriro.check.framework.shallowparser.languages.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;

/**
 * Matches (without consuming tokens) at a SELECT statement that opens a loop closed by ENDSELECT: one that reads
 * neither a SINGLE row nor INTO/APPENDING a TABLE (unless in packages), and whose ENDSELECT follows before the end
 * of the enclosing procedure.
 */
/* package */class AbapSelectLoopRecognizer extends RecognizerBase<EAbapParserState> {

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<EAbapParserState> parserState, List<IToken> tokens, int startOffset) {
		if (startOffset >= tokens.size() || tokens.get(startOffset).getType() != ETokenType.SELECT) {
			return NO_MATCH;
		}
		int offset = startOffset + 1;
		boolean table = false;
		boolean packages = false;
		for (; offset < tokens.size() && tokens.get(offset).getType() != ETokenType.DOT; ++offset) {
			String text = tokens.get(offset).getText();
			// SINGLE is only checked directly after SELECT.
			if (offset == startOffset + 1 && text.equalsIgnoreCase("single")) {
				return NO_MATCH;
			}
			// Both flags collect over the whole statement up to the dot. Any "package" word
			// counts, such as the one in PACKAGE SIZE.
			table |= tokens.get(offset).getType() == ETokenType.TABLE;
			packages |= text.equalsIgnoreCase("package");
		}
		if (table && !packages) {
			return NO_MATCH;
		}
		// The search continues after the dot and gives up at the end of the enclosing procedure.
		for (; offset < tokens.size(); ++offset) {
			String text = tokens.get(offset).getText();
			if (text.equalsIgnoreCase("endselect")) {
				// Returning the start offset consumes nothing, so this recognizer only works as a
				// lookahead precondition.
				return startOffset;
			}
			if (text.matches("(?i)end(method|form|function|module)")) {
				return NO_MATCH;
			}
		}
		return NO_MATCH;
	}
}
