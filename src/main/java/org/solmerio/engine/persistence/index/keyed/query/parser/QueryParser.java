package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.AndQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ComparisonQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.EqualsQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.InStateQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.LikeQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.NoOpQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.NotQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.OrQuery;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The query parser takes a query and creates a representative query tree (an IQuery instance).
 */
public class QueryParser {

	/** Parses the given query string. */
	public static IQuery parse(String query) throws QueryParsingException {
		return parse(query, IQueryPreprocessor.empty());
	}

	/** Parses the given query string, after applying the given preprocessor. */
	public static IQuery parse(String query, IQueryPreprocessor preprocessor) throws QueryParsingException {
		CCSMAssert.isNotNull(preprocessor, "Preprocessor may not be null!");

		// The preprocessor sees the full lexed token list and may rewrite it before any grammar
		// rule runs; parsing only sees its result.
		List<QueryToken> tokens = QueryLexer.tokenize(query);
		tokens = preprocessor.preprocessQuery(tokens);
		return createQuery(tokens);
	}

	/** Creates either an empty query or an actual query, depending on whether any tokens are present. */
	private static IQuery createQuery(List<QueryToken> tokens) throws QueryParsingException {
		// Empty input yields a NoOpQuery rather than an error, and so does an empty pair of
		// parentheses reached through createParenthesizedQuery.
		if (tokens.isEmpty()) {
			return new NoOpQuery();
		}
		return createOrQuery(tokens);
	}

	/** Creates an or expression (if any) from the expected token stream. */
	private static IQuery createOrQuery(List<QueryToken> tokens) throws QueryParsingException {
		// Grammar: or-chains of and-chains of optionally negated expressions, so AND binds tighter
		// than OR.
		PartialParsingResult result = createAndQuery(tokens);
		List<QueryToken> remainingTokens = result.getRemainingTokens();

		if (remainingTokens.isEmpty()) {
			return result.getQuery();
		}

		QueryToken token = remainingTokens.get(0);
		// Whatever follows a complete and-chain must start with OR; for example a=1 b=2 fails
		// here.
		expectTokenType(EQueryTokenType.OR, token);

		// we create a right-tree, this will be simpler to deal with later on
		return new OrQuery(result.getQuery(), createOrQuery(CollectionUtils.getRest(remainingTokens)));
	}

	/** Creates an and expression (if any) from the expected token stream. */
	private static PartialParsingResult createAndQuery(List<QueryToken> tokens) throws QueryParsingException {
		PartialParsingResult result = createNotQuery(tokens);

		List<QueryToken> remainingTokens = result.getRemainingTokens();
		// And-chains nest to the right: a=1 & b=2 & c=3 becomes And(a, And(b, c)), carrying the
		// tokens left after the last operand.
		if (remainingTokens.isEmpty() || remainingTokens.get(0).getType() != EQueryTokenType.AND) {
			return result;
		}

		PartialParsingResult tailResult = createAndQuery(CollectionUtils.getRest(remainingTokens));
		return new PartialParsingResult(new AndQuery(result.getQuery(), tailResult.getQuery()),
				tailResult.getRemainingTokens());
	}

	/** Creates a not expression (if any) from the expected token stream. */
	private static PartialParsingResult createNotQuery(List<QueryToken> tokens) throws QueryParsingException {
		// An empty token list is rejected before get(0). A NOT applies to exactly one
		// following expression; a second NOT in a row fails the literal check in createExpression.
		expectNumberOfTokens(tokens, 1);
		QueryToken firstToken = tokens.get(0);

		if (firstToken.getType() != EQueryTokenType.NOT) {
			return createExpression(tokens);
		}

		PartialParsingResult expression = createExpression(CollectionUtils.getRest(tokens));
		return new PartialParsingResult(new NotQuery(expression.getQuery()), expression.getRemainingTokens());
	}

	/** Creates an expression from the expected token stream. */
	private static PartialParsingResult createExpression(List<QueryToken> tokens) throws QueryParsingException {
		expectNumberOfTokens(tokens, 1);
		QueryToken firstToken = tokens.get(0);
		EQueryTokenType firstTokenType = firstToken.getType();

		if (firstTokenType == EQueryTokenType.PAREN_OPEN) {
			return createParenthesizedQuery(tokens);
		} else if (firstTokenType == EQueryTokenType.IN_STATE) {
			return createInStateQuery(tokens);
		}

		// A plain expression needs at least three tokens; the reordered-not and list forms later
		// demand a fourth.
		expectNumberOfTokens(tokens, 3);
		expectTokenType(EQueryTokenType.LITERAL, firstToken);

		QueryToken secondToken = tokens.get(1);
		EQueryTokenType secondTokenType = secondToken.getType();

		// A NOT after the left literal, as in a ! = b, is moved to the front and parsed as ! a =
		// b.
		if (secondTokenType == EQueryTokenType.NOT) {
			return createReorderedNotQuery(tokens);
		} else if (secondTokenType == EQueryTokenType.IN) {
			return createListExpression(tokens);
		}

		return createBasicExpression(tokens);
	}

	/** Creates a new inState query from the given token stream. */
	private static PartialParsingResult createInStateQuery(List<QueryToken> tokens) throws QueryParsingException {
		expectTokenType(EQueryTokenType.IN_STATE, tokens.get(0));

		// Expects inState ( query ) followed by a comparison and a duration, so two tokens must
		// remain after the closing parenthesis.
		PartialParsingResult result = createParenthesizedQuery(tokens.subList(1, tokens.size()));

		List<QueryToken> remaining = result.getRemainingTokens();
		expectNumberOfTokens(remaining, 2);

		IQuery query = buildInStateQuery(result, remaining.get(0), parseDuration(remaining.get(1)));
		return new PartialParsingResult(query, remaining.subList(2, remaining.size()));
	}

	/**
	 * Creates the {@link IQuery} representing a InStateQuery.
	 * 
	 * @implNote The way the query works is that is only returns true if we have a certain state for a duration
	 *           (exclusively)
	 */
	private static IQuery buildInStateQuery(PartialParsingResult result, QueryToken comparatorToken, long millis)
			throws QueryParsingException {
		// Strict bounds become inclusive ones by shifting one millisecond: > 2h uses 7200001 ms, <
		// 2h uses 7199999 ms. The upper-bound forms combine the inner query with the negated
		// InStateQuery.
		switch (comparatorToken.getType()) {
		case GREATER_THAN:
			millis += 1;
			//$FALL-THROUGH$
		case GREATER_THAN_OR_EQUAL:
			return new InStateQuery(result.getQuery(), millis);
		case SMALLER_THAN:
			millis -= 1;
			//$FALL-THROUGH$
		case SMALLER_THAN_OR_EQUAL:
			return new AndQuery(result.getQuery(), new NotQuery(new InStateQuery(result.getQuery(), millis)));
		default:
			throw new QueryParsingException("Expected inState expression to be followed by comparison operator, but had "
					+ comparatorToken.getText(), comparatorToken);
		}
	}

	/**
	 * Parses a duration literal in milliseconds. The literal may end with a time suffix; without one, days are
	 * assumed.
	 */
	private static long parseDuration(QueryToken valueToken) throws QueryParsingException {
		expectTokenType(EQueryTokenType.LITERAL, valueToken);

		// Lowercasing lets suffixes match regardless of case, e.g. 5D or 2H.
		String text = valueToken.getText().toLowerCase();
		// Without a suffix, days apply: 3 gives 3 * 86400000 = 259200000 ms, while 90m gives
		// 5400000 ms.
		long factor = ETimeSuffix.DAYS.getFactor();

		// values() follows declaration order, so ms is tried before s and m; trying s first would
		// turn 5ms into the unparsable 5m. Only the first matching suffix is stripped.
		for (ETimeSuffix suffix : ETimeSuffix.values()) {
			if (text.endsWith(suffix.getSuffix())) {
				text = StringUtils.stripSuffix(text, suffix.getSuffix());
				factor = suffix.getFactor();

				break;
			}
		}

		try {
			// The product is not overflow-checked, so very large values wrap around silently.
			return factor * Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new QueryParsingException("Expected valid duration expression instead of " + valueToken.getText(),
					valueToken);
		}
	}

	/** Tries to create a reordered not-query, such as {@code Owner !in <solmerio-rockstars>}. */
	private static PartialParsingResult createReorderedNotQuery(List<QueryToken> tokens) throws QueryParsingException {
		// Example: Owner ! in <x> becomes ! Owner in <x>; the rearranged list goes back through
		// createNotQuery, keeping any trailing tokens.
		expectNumberOfTokens(tokens, 4);

		QueryToken notOperator = tokens.get(1);
		expectTokenType(EQueryTokenType.NOT, notOperator);

		List<QueryToken> modifiedTokens = new ArrayList<>();
		modifiedTokens.add(notOperator);
		modifiedTokens.add(tokens.get(0));
		modifiedTokens.addAll(tokens.subList(2, tokens.size()));

		return createNotQuery(modifiedTokens);
	}

	/** Creates a simple comparison expression of the form {@code <literal>([=<>\]<literal>} from the given tokens. */
	private static PartialParsingResult createBasicExpression(List<QueryToken> tokens) throws QueryParsingException {
		expectNumberOfTokens(tokens, 3);

		QueryToken firstToken = tokens.get(0);
		QueryToken secondToken = tokens.get(1);
		QueryToken thirdToken = tokens.get(2);

		expectTokenType(EQueryTokenType.LITERAL, firstToken);
		expectTokenType(EQueryTokenType.LITERAL, thirdToken);

		IQuery textQuery = createBasicQuery(firstToken, secondToken, thirdToken);

		return new PartialParsingResult(textQuery, tokens.subList(3, tokens.size()));
	}

	/** Creates a query from a simple comparison operands and the type of the comparison operator. */
	private static IQuery createBasicQuery(QueryToken leftHandSide, QueryToken operator, QueryToken rightHandSide)
			throws QueryParsingException {
		// The third ComparisonQuery argument is true exactly for the or-equal operators, the
		// fourth exactly for the greater-than ones.
		switch (operator.getType()) {
		case GREATER_THAN:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), false, true);
		case GREATER_THAN_OR_EQUAL:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), true, true);
		case SMALLER_THAN:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), false, false);
		case SMALLER_THAN_OR_EQUAL:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), true, false);
		case EQUALS:
			return new EqualsQuery(leftHandSide.getText(), rightHandSide.getText());
		case LIKE:
			return new LikeQuery(leftHandSide.getText(), rightHandSide.getText());
		default:
			break;
		}
		throw new QueryParsingException("Expected valid basic operator but had " + operator.getType());
	}

	/** Creates a simple list expression of the form {@code <literal>in<list-query>} from the given tokens. */
	private static PartialParsingResult createListExpression(List<QueryToken> tokens) throws QueryParsingException {
		expectNumberOfTokens(tokens, 4);

		QueryToken firstToken = tokens.get(0);
		QueryToken secondToken = tokens.get(1);
		QueryToken thirdToken = tokens.get(2);

		expectTokenType(EQueryTokenType.LITERAL, firstToken);
		expectTokenType(EQueryTokenType.IN, secondToken);
		expectTokenType(EQueryTokenType.BRACKET_OPEN, thirdToken);

		// Literals start after the opening bracket. Commas are skipped rather than required, so <x
		// y> and <x,,y> are accepted like <x, y>; a nested bracket or any operator throws.
		List<String> attributeValues = extractLiteralsFromList(tokens.subList(3, tokens.size()));
		IQuery query = createListQuery(firstToken, attributeValues);

		// Consumption ends at the first closing bracket, the same one extractLiteralsFromList
		// stops at.
		return new PartialParsingResult(query, tokens.subList(findClosingBracketIndex(tokens) + 1, tokens.size()));
	}

	/** Creates an in-query for the given attribute and all of the given attribute values. */
	private static IQuery createListQuery(QueryToken attribute, List<String> values) {
		// Owner in <x, y> becomes Or(Equals(Owner, x), Equals(Owner, y)); an empty list <> yields
		// a NoOpQuery.
		return createAccumulatedOrQuery(
				CollectionUtils.map(values, value -> new EqualsQuery(attribute.getText(), value)));
	}

	/** Creates an OR query containing all given queries. */
	private static IQuery createAccumulatedOrQuery(List<IQuery> queries) {
		// reduce nests to the left, Or(Or(a, b), c), unlike the right-nested chains built by
		// createOrQuery.
		return queries.stream().reduce(OrQuery::new)
				.orElse(new NoOpQuery());
	}

	/** Extracts a list of comma-separated literals from the given tokens. */
	private static List<String> extractLiteralsFromList(List<QueryToken> tokens) throws QueryParsingException {
		List<String> attributeValues = new ArrayList<>();

		for (QueryToken token : tokens) {
			switch (token.getType()) {
			case COMMA:
				continue;
			case LITERAL:
				attributeValues.add(token.getText());
				break;
			case BRACKET_CLOSE:
				return attributeValues;
			default:
				throw new QueryParsingException(
						"Expected literal, comma or bracked, but had " + token.getType());
			}
		}

		throw new QueryParsingException("No closing bracket found!");
	}

	/** Creates a new query from the parenthesized query occurring at the head of the given intermediate result. */
	private static PartialParsingResult createParenthesizedQuery(List<QueryToken> tokens) throws QueryParsingException {
		// tokens must start with the opening parenthesis; everything between it and its match is
		// parsed as a full query.
		int closingParenIndex = findClosingParenIndex(tokens);

		List<QueryToken> remainingTokens = tokens.subList(closingParenIndex + 1, tokens.size());

		return new PartialParsingResult(createQuery(tokens.subList(1, closingParenIndex)), remainingTokens);
	}

	/** Finds the index of the closing parenthesis matching the first opening one in the given token stream. */
	private static int findClosingParenIndex(List<QueryToken> tokens) throws QueryParsingException {
		// Depth counts from the first token: for ( ( a ) b ) the match is at index 5, not at the
		// first closing parenthesis at index 3.
		int nesting = 0;
		for (int i = 0; i < tokens.size(); i++) {
			switch (tokens.get(i).getType()) {
			case PAREN_OPEN:
				nesting++;
				break;
			case PAREN_CLOSE:
				nesting--;
				if (nesting == 0) {
					return i;
				}
				break;
			default:
				break;
			}
		}

		throw new QueryParsingException("No closing parenthesis found!");
	}

	/** Finds the index of the first closing bracket in the given token stream. */
	private static int findClosingBracketIndex(List<QueryToken> tokens) throws QueryParsingException {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == EQueryTokenType.BRACKET_CLOSE) {
				return i;
			}
		}

		throw new QueryParsingException("No closing bracket found!");
	}

	/** Checks whether the next token has the required type. Throws an exception if not. */
	private static void expectTokenType(EQueryTokenType expectedType, QueryToken actualToken)
			throws ExpectedTypeNotFoundException {
		if (actualToken.getType() != expectedType) {
			throw new ExpectedTypeNotFoundException(expectedType, actualToken);
		}
	}

	/** Checks whether the list contains enough elements. Throws an exception if not. */
	private static void expectNumberOfTokens(List<QueryToken> tokens, int size) throws QueryParsingException {
		// Only a lower bound; extra tokens stay with the caller as remaining input.
		if (tokens.size() < size) {
			throw new QueryParsingException(
					"Expected expression, but did not receive enough arguments (needed: " + size + ", actual: "
							+ tokens.size() + ")",
					tokens);
		}
	}

	/** An enumeration over all possible time suffixes. */
	private enum ETimeSuffix {
		/** Unit, i.e. milliseconds. */
		MILLISECONDS("ms", 1),
		/** Seconds. */
		SECONDS("s", MILLISECONDS.getFactor() * 1000),
		/** Minutes. */
		MINUTES("m", SECONDS.getFactor() * 60),
		/** Hours. */
		HOURS("h", MINUTES.getFactor() * 60),
		/** Days. */
		DAYS("d", HOURS.getFactor() * 24);

		/** The time unit's suffix. */
		private final String suffix;
		/** The factor from this time unit to {@link ETimeSuffix#MILLISECONDS}. */
		private final long factor;

		/** Creates a new time suffix. */
		ETimeSuffix(String suffix, long factor) {
			this.suffix = suffix;
			this.factor = factor;
		}

		/** Returns the suffix. */
		public String getSuffix() {
			return suffix;
		}

		/** Returns the factor that needs to be applied when converting from this unit to milliseconds. */
		public long getFactor() {
			return factor;
		}
	}

}
