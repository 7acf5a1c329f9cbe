package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * Splits a query into tokens. Operators are {@code ( ) , = < <= > >= ~ !}, {@code &&} and {@code ||}; a list after
 * {@code in} stands in angle brackets ({@code Owner in <x, y>}). The words
 * {@code and, or, not, in, like, inState} are keywords (ignoring case). Everything else are literals: runs of other
 * characters, or text in double or single quotes (a backslash escapes the next character).
 */
public class QueryLexer {

	/** Characters ending an unquoted literal (besides white space). */
	private static final String SPECIAL_CHARACTERS = "(),=<>~!&|\"'";

	/** Keywords by lower case text. */
	private static final Map<String, EQueryTokenType> KEYWORDS = new HashMap<>();

	static {
		// Keys must be lower case since lookup lowercases the text: "AND", "inState" and "INSTATE"
		// all match.
		KEYWORDS.put("and", EQueryTokenType.AND);
		KEYWORDS.put("or", EQueryTokenType.OR);
		KEYWORDS.put("not", EQueryTokenType.NOT);
		KEYWORDS.put("in", EQueryTokenType.IN);
		KEYWORDS.put("like", EQueryTokenType.LIKE);
		KEYWORDS.put("instate", EQueryTokenType.IN_STATE);
	}

	/** Returns the tokens of the query. */
	public static List<QueryToken> tokenize(String query) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>();
		int i = 0;
		while (i < query.length()) {
			char c = query.charAt(i);
			// White space separates tokens but never becomes one.
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				// Quotes are tested before the special characters, which also contain them, so a
				// quote opens a literal instead of reaching readOperator.
				i = readQuotedLiteral(query, i, tokens);
			} else if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				i = readOperator(query, i, tokens);
			} else {
				int start = i;
				// Unquoted runs stop at any special character, so "a=b" gives three tokens, and
				// such characters need quotes inside a value.
				while (i < query.length() && !Character.isWhitespace(query.charAt(i))
						&& SPECIAL_CHARACTERS.indexOf(query.charAt(i)) < 0) {
					i++;
				}
				String text = query.substring(start, i);
				// Keywords keep their original text. Quoted text never becomes a keyword, so 'and'
				// stays a literal.
				tokens.add(new QueryToken(KEYWORDS.getOrDefault(text.toLowerCase(), EQueryTokenType.LITERAL), text,
						start));
			}
		}
		return tokens;
	}

	/** Reads the quoted literal starting at the index and returns the index after it. */
	private static int readQuotedLiteral(String query, int start, List<QueryToken> tokens)
			throws QueryParsingException {
		char quote = query.charAt(start);
		StringBuilder text = new StringBuilder();
		for (int i = start + 1; i < query.length(); i++) {
			char c = query.charAt(i);
			// A backslash as the last character is appended as is, and the loop then ends without
			// a closing quote.
			if (c == '\\' && i + 1 < query.length()) {
				text.append(query.charAt(++i));
			} else if (c == quote) {
				// The position is that of the opening quote. The text holds neither the quotes nor
				// escaping backslashes.
				tokens.add(new QueryToken(EQueryTokenType.LITERAL, text.toString(), start));
				return i + 1;
			} else {
				text.append(c);
			}
		}
		throw new QueryParsingException("Unterminated quote starting at position " + start);
	}

	/** Reads the operator starting at the index and returns the index after it. */
	private static int readOperator(String query, int start, List<QueryToken> tokens) throws QueryParsingException {
		char c = query.charAt(start);
		EQueryTokenType bracket = null;
		// Directly after "in", '<' opens a list even if '=' follows, so "<=" is never lexed there.
		if (c == '<' && !tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == EQueryTokenType.IN) {
			bracket = EQueryTokenType.BRACKET_OPEN;
		} else if (c == '>' && isInList(tokens)) {
			bracket = EQueryTokenType.BRACKET_CLOSE;
		}
		if (bracket != null) {
			tokens.add(new QueryToken(bracket, String.valueOf(c), start));
			return start + 1;
		}
		// Clamped at the end so a single trailing operator character does not overrun the string.
		String twoCharacters = query.substring(start, Math.min(start + 2, query.length()));
		EQueryTokenType type;
		switch (twoCharacters) {
		case "<=":
			type = EQueryTokenType.SMALLER_THAN_OR_EQUAL;
			break;
		case ">=":
			type = EQueryTokenType.GREATER_THAN_OR_EQUAL;
			break;
		case "&&":
			type = EQueryTokenType.AND;
			break;
		case "||":
			type = EQueryTokenType.OR;
			break;
		default:
			// A lone '&' or '|' falls through to the single-character switch and fails there.
			type = null;
		}
		if (type != null) {
			tokens.add(new QueryToken(type, twoCharacters, start));
			return start + 2;
		}
		switch (c) {
		case '(':
			type = EQueryTokenType.PAREN_OPEN;
			break;
		case ')':
			type = EQueryTokenType.PAREN_CLOSE;
			break;
		case ',':
			type = EQueryTokenType.COMMA;
			break;
		case '=':
			type = EQueryTokenType.EQUALS;
			break;
		case '<':
			type = EQueryTokenType.SMALLER_THAN;
			break;
		case '>':
			type = EQueryTokenType.GREATER_THAN;
			break;
		case '~':
			type = EQueryTokenType.LIKE;
			break;
		case '!':
			type = EQueryTokenType.NOT;
			break;
		default:
			throw new QueryParsingException("Unexpected character '" + c + "' at position " + start);
		}
		tokens.add(new QueryToken(type, String.valueOf(c), start));
		return start + 1;
	}

	/** Returns whether the last bracket among the tokens opens a list that is not yet closed. */
	private static boolean isInList(List<QueryToken> tokens) {
		// Only the nearest bracket counts; list nesting is not tracked.
		for (int i = tokens.size() - 1; i >= 0; i--) {
			EQueryTokenType type = tokens.get(i).getType();
			if (type == EQueryTokenType.BRACKET_OPEN || type == EQueryTokenType.BRACKET_CLOSE) {
				return type == EQueryTokenType.BRACKET_OPEN;
			}
		}
		return false;
	}
}
