package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;

/**
 * Creates condition extractors and sub-condition parsers. C-like languages
 * have their conditions in parentheses after the keyword; other languages
 * (e.g. ADA) between the keyword and a terminating keyword such as 'then'.
 */
public class ConditionParserFactory {

	/** Tokens that end a condition that is not in parentheses. */
	private static final Set<ETokenType> CONDITION_TERMINATORS = EnumSet.of(ETokenType.THEN, ETokenType.DO,
			ETokenType.COLON, ETokenType.LBRACE, ETokenType.SEMICOLON);

	/** Logical operators separating sub-conditions. */
	private static final Set<ETokenType> LOGICAL_OPERATORS = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.AND, ETokenType.OR);

	/** Keyword-like tokens that are constant (literals are constant anyway). */
	private static final Set<ETokenType> CONSTANT_KEYWORDS = EnumSet.of(ETokenType.TRUE, ETokenType.FALSE,
			ETokenType.NULL);

	/** Returns the condition extractor for the language. */
	public static IConditionExtractor createConditionExtractor(ELanguage language) throws SolmeRioException {
		// Unsupported languages fail here, at creation. The returned extractor itself does not
		// depend on the language.
		checkSupported(language);
		return ConditionParserFactory::extractCondition;
	}

	/** Returns the sub-condition parser for the language. */
	public static ISubConditionParser createSubConditionParser(ELanguage language) throws SolmeRioException {
		checkSupported(language);
		return ConditionParserFactory::getSubConditions;
	}

	/** Throws an exception if the language is not supported. */
	private static void checkSupported(ELanguage language) throws SolmeRioException {
		if (!ConditionalStatementSubtypes.supportsLanguage(language)) {
			throw new SolmeRioException("Conditions of language " + language + " are not supported");
		}
	}

	/** Extracts the condition from the start tokens of the entity. */
	private static Condition extractCondition(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if ("do".equals(entity.getSubtype())) {
			// do-while: the condition follows the body in the end tokens
			tokens = entity.ownEndTokens();
		}
		// Skip a leading '}' and keywords (e.g. "} else if"), but stop at true, false and null
		// because they belong to the condition.
		int start = 0;
		while (start < tokens.size() && (tokens.get(start).getType() == ETokenType.RBRACE
				|| tokens.get(start).getType().isKeyword() && !CONSTANT_KEYWORDS.contains(tokens.get(start).getType()))) {
			start++;
		}
		// Parentheses are only treated as the condition's delimiters if no logical operator
		// follows the closing one. "(a) && (b)" is read unparenthesized. If there is no match,
		// matchingParenthesis returns -1, so close is start - 1.
		if (start < tokens.size() && tokens.get(start).getType() == ETokenType.LPAREN) {
			int close = start + matchingParenthesis(tokens.subList(start, tokens.size()));
			if (close < start || close + 1 >= tokens.size()
					|| !LOGICAL_OPERATORS.contains(tokens.get(close + 1).getType())) {
				return extractParenthesizedCondition(tokens, start);
			}
		}
		List<IToken> condition = new ArrayList<>();
		// Collect up to a terminator or "loop", ignoring case. A THEN right after AND is kept, so
		// "a and then b" stays one condition.
		for (int i = start; i < tokens.size() && (!CONDITION_TERMINATORS.contains(tokens.get(i).getType())
				|| tokens.get(i).getType() == ETokenType.THEN && i > start
						&& tokens.get(i - 1).getType() == ETokenType.AND)
				&& !"loop".equalsIgnoreCase(tokens.get(i).getText()); i++) {
			condition.add(tokens.get(i));
		}
		// There is nothing between the keyword and the terminator, e.g. "else".
		if (condition.isEmpty()) {
			return null;
		}
		return new Condition(condition);
	}

	/**
	 * Extracts the condition within the parentheses starting at the given index.
	 * For classic for loops the middle part is the condition.
	 */
	private static Condition extractParenthesizedCondition(List<IToken> tokens, int openIndex) {
		// Top-level ';' splits the parts, so a classic for loop yields three parts.
		List<List<IToken>> parts = new ArrayList<>();
		parts.add(new ArrayList<>());
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			// The outermost '(' is skipped; nested parentheses are kept in the part.
			if (type == ETokenType.LPAREN && depth++ == 0) {
				continue;
			}
			// Only the outermost ')' ends the scan. If it is missing, the scan runs to the end of
			// the tokens.
			if (type == ETokenType.RPAREN && --depth == 0) {
				break;
			}
			if (depth == 1 && type == ETokenType.SEMICOLON) {
				parts.add(new ArrayList<>());
			} else if (depth == 1 && (type == ETokenType.COLON || type == ETokenType.IN)) {
				// for-each loop without explicit condition
				return null;
			} else {
				parts.get(parts.size() - 1).add(tokens.get(i));
			}
		}
		List<IToken> condition = parts.get(0);
		// Exactly three parts means a for loop, whose middle part is the condition: "for (i = 0; i
		// < n; i++)" gives "i < n". Otherwise the first part is used. "for (;;)" gives null.
		if (parts.size() == 3) {
			condition = parts.get(1);
		}
		if (condition.isEmpty()) {
			return null;
		}
		return new Condition(condition);
	}

	/** Splits the condition at top-level logical operators and drops constant parts. */
	private static List<Condition> getSubConditions(Condition condition) {
		List<Condition> result = new ArrayList<>();
		collectSubConditions(condition.getTokens(), result);
		return result;
	}

	/** Adds the non-constant atomic sub-conditions of the tokens to the result. */
	private static void collectSubConditions(List<IToken> tokens, List<Condition> result) {
		// Outer parentheses are stripped first, so "((a && b))" still splits into a and b.
		tokens = stripEnclosingParentheses(tokens);
		List<IToken> current = new ArrayList<>();
		List<List<IToken>> parts = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			}
			if (depth == 0 && LOGICAL_OPERATORS.contains(type)) {
				parts.add(current);
				current = new ArrayList<>();
			} else if (!(depth == 0 && type == ETokenType.THEN && current.isEmpty() && !parts.isEmpty())) {
				current.add(token);
			}
		}
		parts.add(current);
		// A single part is atomic. Groups split further through recursion: "(a || b) && c" gives
		// a, b, c.
		if (parts.size() == 1) {
			if (!isConstant(current)) {
				result.add(new Condition(current));
			}
			return;
		}
		for (List<IToken> part : parts) {
			collectSubConditions(part, result);
		}
	}

	/** Removes parentheses enclosing the whole token list (possibly nested). */
	private static List<IToken> stripEnclosingParentheses(List<IToken> tokens) {
		// The first '(' must close at the last token. "(a) && (b)" is left as is.
		while (tokens.size() >= 2 && tokens.get(0).getType() == ETokenType.LPAREN
				&& matchingParenthesis(tokens) == tokens.size() - 1) {
			tokens = tokens.subList(1, tokens.size() - 1);
		}
		return tokens;
	}

	/** Returns the index of the parenthesis closing the one at index 0 (or -1). */
	private static int matchingParenthesis(List<IToken> tokens) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the tokens contain no identifier, i.e. form a constant expression. */
	private static boolean isConstant(List<IToken> tokens) {
		for (IToken token : tokens) {
			// Any identifier makes the part non-constant. Only literal parts such as "true" or "1
			// == 2" are dropped.
			if (token.getType().isIdentifier()) {
				return false;
			}
		}
		return true;
	}
}
