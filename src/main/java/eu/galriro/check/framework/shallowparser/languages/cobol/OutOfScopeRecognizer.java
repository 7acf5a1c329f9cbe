package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.EnumSet;
import java.util.List;

/**
 * Pre-condition that holds if the statement's body is a single statement after which the scope of the statement
 * is left: the statement is followed by the end of the sentence or by a token continuing an enclosing statement
 * (such as ELSE, WHEN or a conditional clause like NOT AT END), but not by an explicit scope end token.
 */
/* package */ class OutOfScopeRecognizer extends RecognizerBase<ECobolParserState> {

	/** Tokens that leave the scope of a statement. */
	private static final EnumSet<ETokenType> SCOPE_LEAVING_TOKENS = EnumSet.of(ETokenType.DOT, ETokenType.ELSE,
			ETokenType.WHEN, ETokenType.NOT, ETokenType.AT, ETokenType.END, ETokenType.INVALID, ETokenType.ON,
			ETokenType.EOP, ETokenType.END_OF_PAGE, ETokenType.EXCEPTION, ETokenType.OVERFLOW);

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<ECobolParserState> parserState, List<IToken> tokens, int startOffset) {
		// The statement is parsed only to find where it ends. A match returns the start offset, so
		// it consumes no tokens and the guarded rule parses the statement itself.
		int end = parserState.parse(ECobolParserState.IN_STATEMENT, tokens, startOffset);
		if (end == NO_MATCH) {
			return NO_MATCH;
		}
		// Running out of tokens leaves the scope just like a period does. Any token outside the
		// set makes the precondition fail.
		if (end >= tokens.size() || SCOPE_LEAVING_TOKENS.contains(tokens.get(end).getType())) {
			return startOffset;
		}
		return NO_MATCH;
	}
}
