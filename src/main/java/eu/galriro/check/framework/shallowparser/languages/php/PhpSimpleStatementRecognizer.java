package eu.galriro.check.framework.shallowparser.languages.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.base.LineBasedStatementRecognizerBase;

import java.util.List;

/**
 * Recognizes a PHP statement (subtype "simple statement"): it ends with a semicolon, before the closing brace of the
 * block or at the end of the file. Closures within it are parsed as its children.
 */
public class PhpSimpleStatementRecognizer extends LineBasedStatementRecognizerBase<EGenericParserStates> {

	/** {@inheritDoc} */
	@Override
	protected EGenericParserStates getSubParseState() {
		// Closures within a statement are parsed in the expression state, where the parser's
		// closure rule applies.
		return EGenericParserStates.IN_EXPRESSION;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean tokenStartsSubParse(ETokenType tokenType, List<IToken> tokens, int offset) {
		// Static is included for "static function" closures; the token list and offset are not
		// consulted.
		return tokenType == ETokenType.FUNCTION || tokenType == ETokenType.STATIC;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean startsNewStatement(IToken token, IToken lastToken) {
		// Only the type of the token decides; the preceding token is not consulted.
		return NESTING_MATCH.containsValue(token.getType());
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
