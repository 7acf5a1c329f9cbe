package eu.galriro.check.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Utility used by the ternary operator checks.
 */
public class TernaryOperatorCheckUtil {

	/**
	 * Find occurrences of ternary operators in the passed entity. Returns the
	 * indices of either the '?' or 'else' depending where the ternary operator
	 * is used.
	 */
	public static List<Integer> findOccurrenes(ShallowEntity entity) {
		List<Integer> finalIndices = new ArrayList<>();
		List<IToken> tokens = entity.ownStartTokens();

		// The '?'/':' form takes precedence. IF/ELSE tokens are examined only when the tokens lack
		// a '?' or a ':'.
		if (TokenStreamUtils.containsAll(tokens, ETokenType.QUESTION, ETokenType.COLON)) {
			List<Integer> questionMarkIndices = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.QUESTION));
			for (int i : questionMarkIndices) {
				checkSurroundingOfQuestionMark(finalIndices, tokens, i);
			}
		} else if (TokenStreamUtils.containsAll(tokens, ETokenType.IF, ETokenType.ELSE)) {
			List<Integer> elseIndices = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.ELSE));
			for (int i : elseIndices) {
				checkElseSuccessorReportIfIndex(finalIndices, tokens, i);
			}
		}

		return finalIndices;
	}

	/**
	 * Adds the index of the ELSE if it is not followed by a colon and has a
	 * matching IF before it in the token stream.
	 */
	private static void checkElseSuccessorReportIfIndex(List<Integer> indices, List<IToken> tokens, int indexElse) {
		// An ELSE that is the last token, or is followed by a colon, is not reported.
		int successorIndex = indexElse + 1;

		if (successorIndex >= tokens.size()) {
			return;
		}

		if (tokens.get(successorIndex).getType() == ETokenType.COLON) {
			return;
		}

		// The search runs backwards from the token before the ELSE for the IF it pairs with; -1
		// means none was found.
		int correspondingIfIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, indexElse - 1, ETokenType.IF,
				ETokenType.ELSE);

		if (correspondingIfIndex > -1) {
			indices.add(indexElse);
		}
	}

	/**
	 * Checks if the '?' is used as ternary operator.
	 */
	private static void checkSurroundingOfQuestionMark(List<Integer> indices, List<IToken> tokens,
			int indexQuestionMark) {
		// A '?' at index 0 has no preceding token and is ignored.
		if (indexQuestionMark < 1) {
			return;
		}

		// a '?' directly preceded by '<' is not treated as ternary operator
		if (tokens.get(indexQuestionMark - 1).getType() == ETokenType.LT) {
			return;
		}

		// The search starts right after the '?' and looks for the ':' that closes it. Only a '?'
		// with such a ':' is reported.
		if (TokenStreamUtils.findMatchingClosingToken(tokens, indexQuestionMark + 1, ETokenType.QUESTION,
				ETokenType.COLON) > -1) {
			indices.add(indexQuestionMark);
		}
	}

}
