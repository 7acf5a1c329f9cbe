/*
 * Splits Gosu code into statements for the local-variable and simple-statement rules of the Gosu
 * shallow parser, ending a statement on certain keywords, commas and line breaks. A backslash
 * starts a lambda, which the base class parses in the expression state. Entity type and subtype
 * come from the constructor and are returned as given. Variable statements are named by the
 * identifier after var.
 */
package eu.galriro.check.framework.shallowparser.languages.gosu;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.languages.base.LineBasedStatementRecognizerBase;

import java.util.EnumSet;
import java.util.List;

/** Recognizes statements within a method. */
/* package */class GosuSimpleStatementRecognizer
		extends LineBasedStatementRecognizerBase<GosuShallowParser.EGosuParserStates> {

	/** Token types that always start a new statement (except at the first token). */
	private static final EnumSet<ETokenType> STATEMENT_TERMINATING_TOKEN_TYPES = EnumSet.of(ETokenType.THROW,
			ETokenType.RETURN, ETokenType.CONTINUE, ETokenType.BREAK, ETokenType.COMMA);

	/** Shallow entity type as passed in the constructor. */
	private EShallowEntityType type;

	/** Shallow entity subtype as passed in the constructor. */
	private String subType;

	/** Creates a new recognizer for the given type and subtype. */
	public GosuSimpleStatementRecognizer(EShallowEntityType type, String subType) {
		this.type = type;
		this.subType = subType;
	}

	/** {@inheritDoc} */
	@Override
	protected GosuShallowParser.EGosuParserStates getSubParseState() {
		return GosuShallowParser.EGosuParserStates.IN_EXPRESSION;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean tokenStartsSubParse(ETokenType tokenType, List<IToken> tokens, int offset) {
		// A backslash opens a lambda, which is then parsed in the IN_EXPRESSION state returned
		// above.
		return tokenType == ETokenType.BACKSLASH;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean startsNewStatement(IToken token, IToken lastToken) {
		ETokenType tokenType = token.getType();

		// Any token among NESTING_MATCH's values starts a new statement, even as the first token,
		// because this check runs before the null test.
		if (NESTING_MATCH.containsValue(tokenType)) {
			return true;
		}

		if (lastToken == null) {
			return false;
		}

		// These tokens split statements even on the same line, for example a return after an
		// expression.
		if (STATEMENT_TERMINATING_TOKEN_TYPES.contains(tokenType)) {
			return true;
		}

		// The checks below apply only when the token starts a new line.
		if (lastToken.getLineNumber() == token.getLineNumber()) {
			return false;
		}

		// A line break ends the statement unless the previous line ends in an operator, modifier
		// or var, or the new line starts with an operator or delimiter. For example, "x = 1" then
		// "y = 2" splits, while "x = 1 +" then "2" continues.
		if (lastToken.getType().getTokenClass() != ETokenType.ETokenClass.OPERATOR
				&& !GosuShallowParser.MODIFIERS.contains(lastToken.getType()) && lastToken.getType() != ETokenType.VAR
				&& tokenType.getTokenClass() != ETokenType.ETokenClass.OPERATOR
				&& tokenType.getTokenClass() != ETokenType.ETokenClass.DELIMITER) {
			return true;
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected EShallowEntityType getEntityType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	protected String getEntitySubtypeName() {
		return subType;
	}

	/** {@inheritDoc} */
	@Override
	protected String getEntityName(List<IToken> tokens, int startOffset) {
		if (subType.equals("global variable") || subType.equals("local variable")) {
			// For "var count = 0" the name is "count", the token after the first var from
			// startOffset. If var is missing or is the last token, the base name is used.
			int varIndex = TokenStreamUtils.firstTokenOfType(tokens, startOffset, ETokenType.VAR);
			if (varIndex != -1 && varIndex + 1 < tokens.size()) {
				return tokens.get(varIndex + 1).getText();
			}
		}
		return super.getEntityName(tokens, startOffset);
	}

}
