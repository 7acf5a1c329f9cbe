package eu.galriro.check.framework.shallowparser.languages.opencl;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppLambdaRecognizer;

import java.util.List;

/**
 * Recognizes OpenCL block literals, which start with a '^', in addition to the C++ lambda expressions
 * recognized by the base class.
 */
public class OpenCLLambdaAndBlockLiteralRecognizer extends CppLambdaRecognizer {

	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
			int startOffset) {

		// The block-literal check runs first, so a leading '^' is always parsed as a block literal
		// and never reaches the C++ lambda matching of the base class.
		int index = matchBlockLiteralStart(parserState, tokens, startOffset);
		if (index == -1) {
			return super.matchesLocally(parserState, tokens, startOffset);
		}
		return index;
	}

	/**
	 * Checks for the start of a block literal, i.e. a '^', and parses it as expression. Returns -1 if
	 * there is no block literal start.
	 */
	private static int matchBlockLiteralStart(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
			int startOffset) {

		// Only the single token at the start offset is inspected; the '^' itself is not consumed
		// here but passed on to the expression state.
		if (TokenStreamUtils.tokenTypesAt(tokens, startOffset, ETokenType.XOR)) {
			return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
		}
		return -1;
	}

}
