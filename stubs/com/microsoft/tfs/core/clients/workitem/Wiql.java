// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.clients.workitem;

import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.exceptions.TECoreException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the TFS SDK stand-in: parses the WIQL subset
 * {@code Select [f], ... from WorkItems [Where <condition>]}, where a condition combines
 * {@code [field] op 'value'} (op one of {@code = <> < <= > >=}), {@code [field] in ('a', 'b')} and
 * {@code [field] under 'area\path'} with AND, OR and parentheses. Keywords ignore case; strings
 * compare ignoring case; dates are compared as instants (a literal is read as
 * yyyy-MM-dd'T'HH:mm:ss.SS in the JVM's time zone, or as ISO-8601); a missing field matches
 * nothing.
 */
final class Wiql {

	/** The tokens: [field], 'string', operators, parentheses, commas and words. */
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\[[^\\]]*\\]|'(?:[^']|'')*'|>=|<=|<>|[=<>(),]|[^\\s\\[\\]'=<>(),]+)");

	/** The tokens of the query. */
	private final List<String> tokens = new ArrayList<>();

	/** The index of the next token. */
	private int position = 0;

	/** Splits the query into tokens. */
	private Wiql(String wiql) {
		Matcher matcher = TOKEN.matcher(wiql);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			tokens.add(matcher.group(1));
			end = matcher.end();
		}
		if (!wiql.substring(end).isBlank()) {
			throw new TECoreException("Cannot read WIQL at: " + wiql.substring(end));
		}
	}

	/** Parses the query into a condition on work items. */
	static Predicate<WorkItem> parse(String wiql) {
		Wiql parser = new Wiql(wiql);
		parser.expect("select");
		while (!parser.peek("from")) {
			parser.next();
		}
		parser.next();
		parser.expect("workitems");
		Predicate<WorkItem> condition = item -> true;
		if (parser.peek("where")) {
			parser.next();
			condition = parser.or();
		}
		// Whatever follows the condition, an ORDER BY clause included, throws here; the TFS
		// service accepts ORDER BY in WIQL.
		if (parser.position < parser.tokens.size()) {
			throw new TECoreException("Unsupported WIQL from: " + parser.tokens.get(parser.position));
		}
		return condition;
	}

	/** Parses conditions joined by OR. */
	private Predicate<WorkItem> or() {
		Predicate<WorkItem> result = and();
		while (peek("or")) {
			next();
			result = result.or(and());
		}
		return result;
	}

	/** Parses conditions joined by AND. */
	private Predicate<WorkItem> and() {
		Predicate<WorkItem> result = atom();
		while (peek("and")) {
			next();
			result = result.and(atom());
		}
		return result;
	}

	/** Parses a parenthesized condition or a single field comparison. */
	private Predicate<WorkItem> atom() {
		if (peek("(")) {
			next();
			Predicate<WorkItem> result = or();
			expect(")");
			return result;
		}
		String field = next();
		if (!field.startsWith("[")) {
			throw new TECoreException("Field expected in WIQL, found: " + field);
		}
		String name = field.substring(1, field.length() - 1).trim();
		String operator = next().toLowerCase();
		Predicate<Object> test;
		if (operator.equals("in")) {
			expect("(");
			List<String> literals = new ArrayList<>();
			literals.add(literal(next()));
			while (peek(",")) {
				next();
				literals.add(literal(next()));
			}
			expect(")");
			test = value -> literals.stream().anyMatch(literal -> compare(value, literal) == 0);
		} else if (operator.equals("under")) {
			String literal = literal(next());
			test = value -> value.toString().equalsIgnoreCase(literal)
					|| value.toString().toLowerCase().startsWith(literal.toLowerCase() + "\\");
		} else {
			String literal = literal(next());
			test = value -> compares(operator, compare(value, literal));
		}
		return item -> {
			Field value = item.getFields().getField(name);
			return value != null && value.getValue() != null && test.test(value.getValue());
		};
	}

	/** Returns whether a comparison result satisfies the operator. */
	private static boolean compares(String operator, int comparison) {
		switch (operator) {
		case "=":
			return comparison == 0;
		case "<>":
			return comparison != 0;
		case "<":
			return comparison < 0;
		case "<=":
			return comparison <= 0;
		case ">":
			return comparison > 0;
		case ">=":
			return comparison >= 0;
		default:
			throw new TECoreException("Unsupported WIQL operator: " + operator);
		}
	}

	/** Compares a field value with a literal, by the value's type. */
	private static int compare(Object value, String literal) {
		if (value instanceof Date) {
			return ((Date) value).compareTo(parseDate(literal));
		}
		if (value instanceof Integer) {
			return Integer.compare((Integer) value, Integer.parseInt(literal.trim()));
		}
		return value.toString().compareToIgnoreCase(literal);
	}

	/** Parses a date literal. */
	private static Date parseDate(String literal) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS").parse(literal);
		} catch (ParseException e) {
			return TFSConnection.parseDate(literal);
		}
	}

	/** Returns the text of a quoted or bare literal. */
	private static String literal(String token) {
		if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replace("''", "'");
		}
		// A bare macro such as @Me or @Today stays literal text here, whereas the TFS service
		// replaces it with the current user or date.
		return token;
	}

	/** Returns whether the next token is the given one, ignoring case. */
	private boolean peek(String token) {
		return position < tokens.size() && tokens.get(position).equalsIgnoreCase(token);
	}

	/** Returns the next token and moves on. */
	private String next() {
		if (position >= tokens.size()) {
			throw new TECoreException("Unexpected end of WIQL");
		}
		return tokens.get(position++);
	}

	/** Consumes the given token or throws. */
	private void expect(String token) {
		if (!peek(token)) {
			throw new TECoreException("'" + token + "' expected in WIQL");
		}
		next();
	}
}
