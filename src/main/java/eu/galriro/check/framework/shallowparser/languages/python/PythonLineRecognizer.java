package eu.galriro.check.framework.shallowparser.languages.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;

/**
 * Skips the rest of a logical Python line up to (excluding) its line end, or, if a colon is given, up to and
 * including the colon ending a compound statement's header. Line ends and colons within brackets and line ends
 * after a backslash do not count.
 */
/* package */class PythonLineRecognizer extends RecognizerBase<EPythonParserState> {

	/** Whether to stop after the header's colon (else before the line end). */
	private final boolean toColon;

	/** Constructor. */
	/* package */ PythonLineRecognizer(boolean toColon) {
		this.toColon = toColon;
	}

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<EPythonParserState> parserState, List<IToken> tokens, int startOffset) {
		int depth = 0;
		for (int offset = startOffset; offset < tokens.size(); ++offset) {
			ETokenType type = tokens.get(offset).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth += 1;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				// Clamping at zero keeps a stray closing bracket from hiding the line ends that
				// follow.
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && toColon && type == ETokenType.COLON) {
				return offset + 1;
			} else if (depth == 0 && type == ETokenType.EOL
					&& (offset == 0 || tokens.get(offset - 1).getType() != ETokenType.BACKSLASH)) {
				// A header without a colon on its line does not match. A plain line ends before
				// its line end token, which is left for the caller.
				return toColon ? NO_MATCH : offset;
			}
		}
		// At the end of the tokens a plain line ends there, but a header still needs its colon.
		return toColon ? NO_MATCH : tokens.size();
	}
}
