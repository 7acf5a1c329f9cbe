package org.solmerio.engine.text.comments.classification;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks whether the tokens of a comment line look like code rather than
 * natural language (e.g. commented out code). A line is considered code if it
 * ends like a statement or block, starts a control structure with its syntax,
 * or has a high share of code-like tokens (operators, delimiters, keywords,
 * literals and called identifiers, except the ones common in prose).
 */
class CommentLineCodeChecker {

	/** The relevant tokens of the line. */
	private final List<IToken> tokens;

	/** Constructor. */
	CommentLineCodeChecker(List<IToken> tokens) {
		// Ignored token classes are removed first, so the last-token check and the ratio see only
		// the remaining tokens.
		this.tokens = CollectionUtils.filter(tokens, token -> !CodeCharacteristicsChecker.IGNORED_TOKEN_CLASSES
				.contains(token.getType().getTokenClass()));
	}

	/** Returns whether the line has code characteristics. */
	boolean containsCodeCharacteristics() {
		if (tokens.isEmpty()) {
			return false;
		}
		ETokenType lastType = CollectionUtils.getLast(tokens).getType();
		// A trailing ';', '{' or '}' alone is enough to count the line as code.
		if (lastType == ETokenType.SEMICOLON || lastType == ETokenType.LBRACE || lastType == ETokenType.RBRACE) {
			return true;
		}
		if (startsControlStructure()) {
			return true;
		}
		// The count is compared against the ratio times the token count as a floating-point value,
		// so there is no integer rounding.
		return countCodeTokens() >= CodeCharacteristicsChecker.MINIMUM_CODE_RATIO * tokens.size();
	}

	/** Returns whether a keyword needing a syntax check is followed by '(' or '{'. */
	private boolean startsControlStructure() {
		// The loop stops before the last token because it needs a successor; a keyword at the end
		// never matches. The text is lowercased before the lookup.
		for (int i = 0; i < tokens.size() - 1; i++) {
			String text = tokens.get(i).getText().toLowerCase();
			ETokenType next = tokens.get(i + 1).getType();
			if (CodeCharacteristicsChecker.KEYWORDS_NEEDING_SYNTAX_CHECK.contains(text)
					&& (next == ETokenType.LPAREN || next == ETokenType.LBRACE)) {
				return true;
			}
		}
		return false;
	}

	/** Counts the code-like tokens. */
	private int countCodeTokens() {
		int count = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			// Tokens common in prose are skipped even if they are keywords or operators.
			if (CodeCharacteristicsChecker.COMMON_NL_TOKENS.contains(type)) {
				continue;
			}
			// An identifier counts only when '(' follows it directly, as in a call, so plain words
			// do not count.
			if (CodeCharacteristicsChecker.IDENTIFER_TYPES.contains(type)) {
				if (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
					count++;
				}
			} else if (CodeCharacteristicsChecker.OPERATORS_AND_DELIMITERS.contains(type.getTokenClass())
					|| type.isKeyword() || type.isLiteral()) {
				count++;
			}
		}
		return count;
	}
}
