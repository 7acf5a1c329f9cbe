package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A query given by its tokens. Its subqueries are the parenthesized token ranges starting with SELECT that are not
 * nested in another subquery of it.
 */
public class SqlQuery {

	/** The tokens of the query (including those of its subqueries). */
	private final List<IToken> tokens;

	/** The direct subqueries. */
	private final List<SqlQuery> subqueries = new ArrayList<>();

	/** The tokens of the query outside its subqueries. */
	private final List<IToken> ownTokens = new ArrayList<>();

	/** Constructor. */
	public SqlQuery(List<IToken> tokens) {
		// The list is kept as given, so subqueries hold sublist views of their parent's tokens.
		this.tokens = tokens;
		for (int i = 0; i < tokens.size(); i++) {
			int end = -1;
			// A subquery starts only at an opening parenthesis directly followed by SELECT; other
			// parentheses stay own tokens.
			if (tokens.get(i).getType() == ETokenType.LPAREN && i + 1 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.SELECT) {
				end = findClosingParenthesis(i);
			}
			if (end < 0) {
				ownTokens.add(tokens.get(i));
				continue;
			}
			// The enclosing parentheses belong to this query; the subquery gets only the tokens
			// between them.
			ownTokens.add(tokens.get(i));
			// The recursion splits nested subqueries further, so each query lists only its direct
			// ones.
			subqueries.add(new SqlQuery(tokens.subList(i + 1, end)));
			ownTokens.add(tokens.get(end));
			// The loop's increment then moves past the closing parenthesis. When unbalanced, "(
			// SELECT a FROM t" gives the subquery "SELECT a FROM", and "(" and "t" become own
			// tokens.
			i = end;
		}
	}

	/** Returns the index of the parenthesis closing the one at the index (the last token if unbalanced). */
	private int findClosingParenthesis(int open) {
		// The opening parenthesis itself raises the depth to 1, so the result is the RPAREN that
		// brings it back to 0.
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				depth++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN && --depth == 0) {
				return i;
			}
		}
		// Without a balancing parenthesis, the subquery ends at the last token.
		return tokens.size() - 1;
	}

	/** Returns the tokens of the query (including those of its subqueries). */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the direct subqueries. */
	public List<SqlQuery> getSubqueries() {
		return subqueries;
	}

	/** Returns whether the query has a subquery. */
	public boolean hasSubquery() {
		return !subqueries.isEmpty();
	}

	/** Returns whether any token of the query (including subqueries) has one of the types. */
	public boolean containsAnyToken(Set<ETokenType> types) {
		return tokens.stream().anyMatch(token -> types.contains(token.getType()));
	}

	/** Returns whether the query itself (outside its subqueries) contains a token of the type. */
	boolean ownTokensContain(ETokenType type) {
		return ownTokens.stream().anyMatch(token -> token.getType() == type);
	}
}
