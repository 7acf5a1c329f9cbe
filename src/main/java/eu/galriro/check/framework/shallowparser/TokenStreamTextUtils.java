package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** Utility methods for the texts of token lists. */
public class TokenStreamTextUtils {

	/** Returns the concatenated texts of the tokens. */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Returns the texts of the tokens, joined with the separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			// This tests the builder length, not the position, so leading tokens with empty text
			// get no separator: "", "a" joined with "," gives "a".
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
