package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;

/**
 * Pre-condition that holds if the conditional clauses of a statement (e.g. AT END of a READ) are closed by the
 * statement's explicit scope end token (e.g. END-READ) at the current position.
 */
/* package */ class ConditionalClauseWithEndScopeRecognizer extends RecognizerBase<ECobolParserState> {

	/** The explicit end token of the statement. */
	private final ETokenType endTokenType;

	/** Constructor. */
	/* package */ ConditionalClauseWithEndScopeRecognizer(ETokenType endTokenType) {
		this.endTokenType = endTokenType;
	}

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<ECobolParserState> parserState, List<IToken> tokens, int startOffset) {
		// The bounds check lets a start at the end of the token list fail instead of throwing;
		// only the end token itself at this position satisfies the condition.
		if (startOffset < tokens.size() && tokens.get(startOffset).getType() == endTokenType) {
			// Returning the unchanged offset consumes nothing, leaving the end token for the rule
			// to match.
			return startOffset;
		}
		return NO_MATCH;
	}
}
