package eu.galriro.check.framework.shallowparser.languages.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Recognizes a statement in languages where statements usually end with the line. The recognizer creates the
 * statement node and consumes tokens until a subclass decides that a token starts a new statement. Tokens within
 * parentheses, brackets or braces always belong to the statement; at tokens that start a sub-parse (e.g. lambdas)
 * entities are parsed in the sub-parse state.
 */
public abstract class LineBasedStatementRecognizerBase<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

	/** Maps opening nesting tokens to their closing counterparts. */
	protected static final Map<ETokenType, ETokenType> NESTING_MATCH = new EnumMap<>(ETokenType.class);

	static {
		// Only these three pairs change the nesting depth; every other token is consumed as an
		// ordinary token.
		NESTING_MATCH.put(ETokenType.LPAREN, ETokenType.RPAREN);
		NESTING_MATCH.put(ETokenType.LBRACK, ETokenType.RBRACK);
		NESTING_MATCH.put(ETokenType.LBRACE, ETokenType.RBRACE);
	}

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
		// Checked before createNode, so an offset past the end creates no node.
		if (startOffset >= tokens.size()) {
			return NO_MATCH;
		}
		parserState.createNode(getEntityType(), getEntitySubtypeName(), getEntityName(tokens, startOffset),
				startOffset);
		// Stack of expected closing tokens with the innermost on top; after "( [" the top is
		// RBRACK.
		Deque<ETokenType> expectedClosing = new ArrayDeque<>();
		IToken lastToken = null;
		int offset = startOffset;
		while (offset < tokens.size()) {
			IToken token = tokens.get(offset);
			ETokenType type = token.getType();
			// Boundaries are checked only at depth zero, so a token inside brackets never ends the
			// statement.
			if (expectedClosing.isEmpty() && startsNewStatement(token, lastToken)) {
				break;
			}
			if (tokenStartsSubParse(type, tokens, offset)) {
				int next = parserState.parse(getSubParseState(), tokens, offset);
				// A sub-parse that consumes nothing falls through to ordinary handling, so the
				// loop always advances.
				if (next != NO_MATCH && next > offset) {
					// startsNewStatement then sees the last token the sub-parse consumed.
					lastToken = tokens.get(next - 1);
					offset = next;
					continue;
				}
			}
			if (NESTING_MATCH.containsKey(type)) {
				expectedClosing.push(NESTING_MATCH.get(type));
			} else if (!expectedClosing.isEmpty() && expectedClosing.peek() == type) {
				expectedClosing.pop();
			}
			lastToken = token;
			offset += 1;
			// The semicolon is consumed before the break, so it belongs to this statement; for "a
			// ; b" the match ends after ";".
			if (expectedClosing.isEmpty() && type == ETokenType.SEMICOLON) {
				break;
			}
		}
		// Reached when the first token already starts a new statement.
		if (offset == startOffset) {
			return NO_MATCH;
		}
		return offset;
	}

	/** Returns the state in which sub-parses (see {@link #tokenStartsSubParse}) are performed. */
	protected abstract STATE getSubParseState();

	/** Returns whether the token at the offset starts a sub-parse (e.g. a lambda). */
	protected abstract boolean tokenStartsSubParse(ETokenType tokenType, List<IToken> tokens, int offset);

	/**
	 * Returns whether the token (outside of nesting) starts a new statement. The last token is the previous token
	 * of the statement or null for the first one.
	 */
	protected abstract boolean startsNewStatement(IToken token, IToken lastToken);

	/** Returns the type of the created entity. */
	protected abstract EShallowEntityType getEntityType();

	/** Returns the subtype of the created entity. */
	protected abstract String getEntitySubtypeName();

	/** Returns the name of the created entity, by default the text of the first token. */
	protected String getEntityName(List<IToken> tokens, int startOffset) {
		// startOffset is within the list here, because matchesLocally checks it before calling.
		return tokens.get(startOffset).getText();
	}
}
