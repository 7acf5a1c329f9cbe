package eu.galriro.check.framework.shallowparser.languages.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.base.LineBasedStatementRecognizerBase;

import java.util.EnumSet;
import java.util.List;

/**
 * Recognizes a JavaScript statement. A statement ends with a semicolon, before a closing brace or at a line break
 * where neither the line nor the next one continues the expression (automatic semicolon insertion). Functions and
 * block arrow functions within the statement are parsed as its children.
 */
public class JavaScriptSimpleStatementRecognizer extends LineBasedStatementRecognizerBase<EGenericParserStates> {

	/** Delimiters that continue the statement on the next line if they end a line. */
	private static final EnumSet<ETokenType> CONTINUING_DELIMITERS = EnumSet.of(ETokenType.COMMA, ETokenType.DOT,
			ETokenType.COLON, ETokenType.BACKSLASH);

	/** The type of the created entity. */
	private final EShallowEntityType type;

	/** The subtype of the created entity. */
	private final String subtype;

	/** Constructor. */
	public JavaScriptSimpleStatementRecognizer(EShallowEntityType type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	/** {@inheritDoc} */
	@Override
	protected EGenericParserStates getSubParseState() {
		return EGenericParserStates.IN_EXPRESSION;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean tokenStartsSubParse(ETokenType tokenType, List<IToken> tokens, int offset) {
		// Function expressions and arrows start a sub-parse in IN_EXPRESSION, where the parser's
		// lambda rules apply.
		return tokenType == ETokenType.FUNCTION || tokenType == ETokenType.EQGT;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean startsNewStatement(IToken token, IToken lastToken) {
		ETokenType tokenType = token.getType();
		// Tokens among the NESTING_MATCH values always end the statement before them.
		if (NESTING_MATCH.containsValue(tokenType)) {
			return true;
		}
		// For the first token or within one line, only the rule above can start a new statement.
		if (lastToken == null || lastToken.getLineNumber() == token.getLineNumber()) {
			return false;
		}
		// A line break ends the statement only if neither side continues it. "a = b +" followed by
		// "c" stays one statement, as does a line starting with ".then()". "a = b" followed by
		// "f()" gives two. A bare var, let or const at a line end also continues.
		return lastToken.getType().getTokenClass() != ETokenType.ETokenClass.OPERATOR
				&& !CONTINUING_DELIMITERS.contains(lastToken.getType())
				&& !JavaScriptShallowParser.DECLARATION_KEYWORDS.contains(lastToken.getType())
				&& tokenType.getTokenClass() != ETokenType.ETokenClass.OPERATOR
				&& tokenType.getTokenClass() != ETokenType.ETokenClass.DELIMITER;
	}

	/** {@inheritDoc} */
	@Override
	protected EShallowEntityType getEntityType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	protected String getEntitySubtypeName() {
		return subtype;
	}

	/** Returns the declared variable for declarations, otherwise the first token. */
	@Override
	protected String getEntityName(List<IToken> tokens, int startOffset) {
		// For let x = 1 the name is "x". A declaration keyword that is the last token falls back
		// to the default name.
		if (JavaScriptShallowParser.DECLARATION_KEYWORDS.contains(tokens.get(startOffset).getType())
				&& startOffset + 1 < tokens.size()) {
			return tokens.get(startOffset + 1).getText();
		}
		return super.getEntityName(tokens, startOffset);
	}
}
