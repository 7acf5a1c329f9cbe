package eu.galriro.check.framework.shallowparser.languages.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Recognizes a simple statement up to and including its end token (or the end of the tokens), for languages whose
 * statements end with a delimiter (ABAP: dot, SQLScript: semicolon). Its subtype is "assignment" if the first token
 * (with a parenthesized part, as in ABAP DATA(x)) is followed by '=' or ':=', "method call" if a name is followed by a call or member operator, and the lower-case
 * text of the first token otherwise (e.g. "open" for ABAP OPEN DATASET).
 */
public class KeywordStatementRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

	/** Tokens that, following the first token, make the statement a method call. */
	private static final EnumSet<ETokenType> CALL_TOKENS = EnumSet.of(ETokenType.ARROW, ETokenType.EQGT,
			ETokenType.LPAREN);

	/** The token ending statements. */
	private final ETokenType endToken;

	/** Constructor. */
	public KeywordStatementRecognizer(ETokenType endToken) {
		this.endToken = endToken;
	}

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
		if (startOffset >= tokens.size()) {
			return NO_MATCH;
		}
		String subtype = tokens.get(startOffset).getText().toLowerCase(Locale.ROOT);
		int afterTarget = skipParentheses(tokens, startOffset + 1);
		if (afterTarget < tokens.size() && (tokens.get(afterTarget).getType() == ETokenType.EQ
				|| tokens.get(afterTarget).getType() == ETokenType.COLON && afterTarget + 1 < tokens.size()
						&& tokens.get(afterTarget + 1).getType() == ETokenType.EQ)) {
			subtype = "assignment";
		} else if (startOffset + 1 < tokens.size() && CALL_TOKENS.contains(tokens.get(startOffset + 1).getType())
				&& !tokens.get(startOffset).getType().isKeyword()) {
			subtype = "method call";
		}
		parserState.createNode(EShallowEntityType.STATEMENT, subtype, null, startOffset);
		int offset = startOffset;
		while (offset < tokens.size() && tokens.get(offset++).getType() != endToken) {
			// skip to the end token
		}
		return offset;
	}

	/** Returns the offset after the parenthesized tokens starting at the offset (the offset itself if none). */
	private static int skipParentheses(List<IToken> tokens, int offset) {
		int depth = 0;
		int current = offset;
		while (current < tokens.size()) {
			ETokenType type = tokens.get(current).getType();
			if (type == ETokenType.LPAREN) {
				depth += 1;
			} else if (type == ETokenType.RPAREN && depth > 0) {
				depth -= 1;
			} else if (depth == 0) {
				return current;
			}
			current += 1;
		}
		return current;
	}
}
