package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.List;

/**
 * Recognizes C++ lambda expressions (starting with the capture list '[') within expressions; the lambda is parsed
 * by the rules of {@link EGenericParserStates#IN_EXPRESSION}.
 */
public class CppLambdaRecognizer extends RecognizerBase<EGenericParserStates> {

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		// This fails without parsing when the offset is past the end or the token is not '['. Only
		// a capture list can start a lambda here.
		if (startOffset >= tokens.size() || tokens.get(startOffset).getType() != ETokenType.LBRACK) {
			return NO_MATCH;
		}
		// Returns the end offset of the expression-state parse, or NO_MATCH.
		return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
	}
}
