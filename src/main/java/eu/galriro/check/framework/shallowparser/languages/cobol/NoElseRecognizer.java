package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;

/**
 * Pre-condition that holds if the IF being parsed has no ELSE, i.e. no ELSE of the same nesting level follows
 * before its END-IF or the end of the sentence.
 */
/* package */ class NoElseRecognizer extends RecognizerBase<ECobolParserState> {

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<ECobolParserState> parserState, List<IToken> tokens, int startOffset) {
		int depth = 0;
		for (int i = startOffset; i < tokens.size(); ++i) {
			ETokenType type = tokens.get(i).getType();
			// A period stops the scan at any depth, while END_IF stops it only when it closes the
			// IF being parsed.
			if (type == ETokenType.DOT || (type == ETokenType.END_IF && depth == 0)) {
				break;
			}
			// Nested IFs raise the depth so their ELSE branches are ignored.
			if (type == ETokenType.IF) {
				depth += 1;
			} else if (type == ETokenType.END_IF) {
				depth -= 1;
			} else if (type == ETokenType.ELSE && depth == 0) {
				return NO_MATCH;
			}
		}
		// Matches without consuming tokens, also when the list ends first.
		return startOffset;
	}
}
