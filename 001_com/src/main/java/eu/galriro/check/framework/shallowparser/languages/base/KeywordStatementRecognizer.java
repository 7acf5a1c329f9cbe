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
 * is followed by '=' or ':=', "method call" if a name is followed by a call or member operator, and the lower-case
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
		if (startOffset + 1 < tokens.size()) {
			ETokenType second = tokens.get(startOffset + 1).getType();
			if (second == ETokenType.EQ || second == ETokenType.COLON && startOffset + 2 < tokens.size()
					&& tokens.get(startOffset + 2).getType() == ETokenType.EQ) {
				subtype = "assignment";
			} else if (CALL_TOKENS.contains(second) && !tokens.get(startOffset).getType().isKeyword()) {
				subtype = "method call";
			}
		}
		parserState.createNode(EShallowEntityType.STATEMENT, subtype, null, startOffset);
		int offset = startOffset;
		while (offset < tokens.size() && tokens.get(offset++).getType() != endToken) {
			// skip to the end token
		}
		return offset;
	}
}
