package eu.galriro.check.framework.shallowparser.languages.xtend;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.base.LineBasedStatementRecognizerBase;

import java.util.EnumSet;
import java.util.List;

/**
 * Recognizes an Xtend statement or field, which ends with its line (unless the line ends with an operator, a dot
 * or a comma, or the next line starts with a dot or an operator), before a closing brace, or before else, case and
 * default. It is named by the last identifier before an initializer (declarations) or its first token.
 */
/* package */class XtendStatementRecognizer extends LineBasedStatementRecognizerBase<EGenericParserStates> {

	/** Token types that always start a new statement. */
	private static final EnumSet<ETokenType> STATEMENT_STARTS = EnumSet.of(ETokenType.RBRACE, ETokenType.ELSE,
			ETokenType.CASE, ETokenType.DEFAULT);

	/** The subtype of statements that are no declarations. */
	/* package */ static final String SIMPLE_STATEMENT = "simple statement";

	/** The type of the created entities. */
	private final EShallowEntityType type;

	/** The subtype of the created entities. */
	private final String subtype;

	/** Constructor. */
	/* package */ XtendStatementRecognizer(EShallowEntityType type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean startsNewStatement(IToken token, IToken lastToken) {
		// The first token of an entity never ends a preceding statement, as there is none.
		if (lastToken == null) {
			return false;
		}
		// These tokens end the current statement even on the same line, so in "if (a) b else c"
		// the statement b ends before else.
		if (STATEMENT_STARTS.contains(token.getType())) {
			return true;
		}
		// Within one line, only the tokens checked above start a new statement.
		if (lastToken.getLineNumber() == token.getLineNumber()) {
			return false;
		}
		// A line break ends the statement unless the old line ends or the new one starts with an
		// operator, a dot or a comma. For example, a call chain continued with ".map(...)" on the
		// next line stays one statement.
		return !isContinuation(lastToken.getType()) && !isContinuation(token.getType());
	}

	/** Returns whether a line ending or starting with a token of the type continues the statement. */
	private static boolean isContinuation(ETokenType type) {
		return type.getTokenClass() == ETokenClass.OPERATOR || type == ETokenType.DOT || type == ETokenType.COMMA;
	}

	/** {@inheritDoc} */
	@Override
	protected EGenericParserStates getSubParseState() {
		return EGenericParserStates.IN_EXPRESSION;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean tokenStartsSubParse(ETokenType tokenType, List<IToken> tokens, int offset) {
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
		return subtype;
	}

	/**
	 * Returns the last identifier before the first '=' (or on the first line) as name of declarations, the first
	 * token as that of simple statements.
	 */
	@Override
	protected String getEntityName(List<IToken> tokens, int startOffset) {
		String name = super.getEntityName(tokens, startOffset);
		if (subtype.equals(SIMPLE_STATEMENT)) {
			return name;
		}
		// Only the first line is scanned, and scanning stops at '=', '(' or ';'. For "val int x =
		// y" the name is x, not y. If no identifier comes before a stop, the name from the base
		// class is kept.
		int line = tokens.get(startOffset).getLineNumber();
		for (int i = startOffset; i < tokens.size() && tokens.get(i).getLineNumber() == line; ++i) {
			ETokenType tokenType = tokens.get(i).getType();
			if (tokenType == ETokenType.EQ || tokenType == ETokenType.LPAREN || tokenType == ETokenType.SEMICOLON) {
				break;
			}
			if (tokenType == ETokenType.IDENTIFIER) {
				name = tokens.get(i).getText();
			}
		}
		return name;
	}
}
