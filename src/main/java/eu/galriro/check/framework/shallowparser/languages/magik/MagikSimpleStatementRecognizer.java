package eu.galriro.check.framework.shallowparser.languages.magik;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.base.LineBasedStatementRecognizerBase;

import java.util.EnumSet;
import java.util.List;

/**
 * Recognizes a Magik statement (subtype "simple statement"). It ends at a semicolon, at the end of the line unless
 * the line ends with an operator, comma or dot, at a "$" and before a keyword continuing or closing a block (see
 * {@link MagikShallowParser#isBlockKeyword(IToken)}), which never starts a statement. Procedures within the statement
 * are parsed as its children.
 */
public class MagikSimpleStatementRecognizer extends LineBasedStatementRecognizerBase<EGenericParserStates> {

	/** Delimiters that continue the statement on the next line if they end a line. */
	private static final EnumSet<ETokenType> CONTINUING_DELIMITERS = EnumSet.of(ETokenType.COMMA, ETokenType.DOT);

	/** {@inheritDoc} */
	@Override
	protected EGenericParserStates getSubParseState() {
		return EGenericParserStates.IN_EXPRESSION;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean tokenStartsSubParse(ETokenType tokenType, List<IToken> tokens, int offset) {
		// The token text decides, case-insensitively, not its type.
		return tokens.get(offset).getText().equalsIgnoreCase(MagikShallowParser.PROC);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean startsNewStatement(IToken token, IToken lastToken) {
		ETokenType tokenType = token.getType();
		// These end the statement before the token, so a statement before _endif or _else closes
		// without a semicolon.
		if (NESTING_MATCH.containsValue(tokenType) || tokenType == ETokenType.DOLLAR
				|| MagikShallowParser.isBlockKeyword(token)) {
			return true;
		}
		// Only an end-of-line token ends a statement at a line break. A line ending in an
		// operator, comma or dot continues onto the next. Without a previous token an EOL ends
		// nothing.
		return tokenType == ETokenType.EOL && lastToken != null
				&& lastToken.getType().getTokenClass() != ETokenType.ETokenClass.OPERATOR
				&& !CONTINUING_DELIMITERS.contains(lastToken.getType());
	}

	/** {@inheritDoc} */
	@Override
	protected EShallowEntityType getEntityType() {
		return EShallowEntityType.STATEMENT;
	}

	/** {@inheritDoc} */
	@Override
	protected String getEntitySubtypeName() {
		return "simple statement";
	}
}
