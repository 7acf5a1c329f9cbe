package eu.galriro.check.framework.shallowparser.languages.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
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

	/** All tokens but the opening parenthesis: the first of these outside of parentheses ends the target. */
	private static final EnumSet<ETokenType> NO_LPAREN = EnumSet.complementOf(EnumSet.of(ETokenType.LPAREN));

	/** The opening parenthesis. */
	private static final List<ETokenType> LPAREN = List.of(ETokenType.LPAREN);

	/** The closing parenthesis. */
	private static final List<ETokenType> RPAREN = List.of(ETokenType.RPAREN);

	/** The token ending statements. */
	private final ETokenType endToken;

	/** Constructor. */
	public KeywordStatementRecognizer(ETokenType endToken) {
		this.endToken = endToken;
	}

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
		// No tokens are left, so there is no statement to create.
		if (startOffset >= tokens.size()) {
			return NO_MATCH;
		}
		String subtype = tokens.get(startOffset).getText().toLowerCase(Locale.ROOT);
		// Parenthesized groups after the first token are skipped. Example: DATA ( x ) = 1 . gives
		// index 4, the '='.
		int afterTarget = TokenStreamUtils.findFirstTopLevel(tokens, startOffset + 1, NO_LPAREN, LPAREN, RPAREN);
		// ':=' arrives as COLON then EQ. The size check keeps the lookahead in range.
		if (afterTarget >= 0 && (tokens.get(afterTarget).getType() == ETokenType.EQ
				|| tokens.get(afterTarget).getType() == ETokenType.COLON && afterTarget + 1 < tokens.size()
						&& tokens.get(afterTarget + 1).getType() == ETokenType.EQ)) {
			subtype = "assignment";
		} else if (startOffset + 1 < tokens.size() && CALL_TOKENS.contains(tokens.get(startOffset + 1).getType())
				&& !tokens.get(startOffset).getType().isKeyword()) {
			subtype = "method call";
		}
		// The node is created before the tokens are consumed.
		parserState.createNode(EShallowEntityType.STATEMENT, subtype, null, startOffset);
		int offset = startOffset;
		// The post-increment also consumes the end token. Without one, the statement runs to the
		// end of the tokens. At least one token is always consumed.
		while (offset < tokens.size() && tokens.get(offset++).getType() != endToken) {
			// skip to the end token
		}
		return offset;
	}
}
