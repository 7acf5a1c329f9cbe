package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Extracts language features (declared names, parameters) from the tokens of C-like languages. */
public abstract class CLikeLanguageFeatureParserBase {

	/** Token types opening a nesting level. */
	private static final Set<ETokenType> OPENING = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Token types closing a nesting level. */
	private static final Set<ETokenType> CLOSING = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/**
	 * Returns the name tokens of the variables declared by the tokens of a declaration, e.g. {@code a} and
	 * {@code b} for {@code private int a = 1, b;}.
	 */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		// "private int a = 1, b;" splits into "private int a = 1" and "b;", which yields a and b.
		for (List<IToken> declarator : splitTopLevel(tokens)) {
			IToken name = null;
			for (IToken token : declarator) {
				// Identifiers after '=' or ';' belong to the initializer. The last identifier
				// before them wins, so type identifiers are overwritten by the name.
				if (isTopLevelEnd(token)) {
					break;
				}
				if (token.getType() == ETokenType.IDENTIFIER) {
					name = token;
				}
			}
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Returns the tokens of each parameter of the method, i.e. the tokens within the first parentheses of its start
	 * tokens split at top-level commas (empty for methods without parameters).
	 */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int open = 0;
		// If there is no '(', open equals the size, the loop below never runs, and the result is
		// empty.
		while (open < tokens.size() && tokens.get(open).getType() != ETokenType.LPAREN) {
			open++;
		}
		int depth = 0;
		// Depth counts the opening '(' itself, so only its matching ')' brings depth back to 0.
		// Inner parentheses, such as annotation arguments, do not end the list.
		for (int close = open; close < tokens.size(); close++) {
			if (tokens.get(close).getType() == ETokenType.LPAREN) {
				depth++;
			} else if (tokens.get(close).getType() == ETokenType.RPAREN && --depth == 0) {
				// "()" returns no parameters rather than one empty part, because splitTopLevel
				// always returns at least one part.
				if (close == open + 1) {
					return new ArrayList<>();
				}
				return splitTopLevel(tokens.subList(open + 1, close));
			}
		}
		// An unclosed parenthesis yields no parameters.
		return new ArrayList<>();
	}

	/** Returns whether the method accepts a variable number of arguments. */
	public abstract boolean hasVariableLengthArgumentList(ShallowEntity method);

	/** Returns whether the token ends the name part of a declarator (an initializer or the statement end). */
	private static boolean isTopLevelEnd(IToken token) {
		return token.getType() == ETokenType.EQ || token.getType() == ETokenType.SEMICOLON;
	}

	/** Splits the tokens at commas that are not nested in brackets or an initializer. */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens) {
		List<List<IToken>> parts = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			if (OPENING.contains(token.getType())) {
				depth++;
			} else if (CLOSING.contains(token.getType())) {
				// Depth is clamped at 0. A stray closer, such as a '>' comparison, then cannot
				// hide later top-level commas.
				depth = Math.max(0, depth - 1);
			} else if (token.getType() == ETokenType.COMMA && depth == 0) {
				parts.add(current);
				current = new ArrayList<>();
				// The separating comma belongs to neither part.
				continue;
			}
			current.add(token);
		}
		// The last part is always added. Empty input therefore gives one empty part, and a
		// trailing comma gives an empty last part.
		parts.add(current);
		return parts;
	}
}
