package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** An SQL statement, e.g. a SELECT or an INSERT whose values come from a query. */
public class SqlStatement {

	/** The query formed by all tokens of the statement. */
	private final SqlQuery query;

	/** Constructor. */
	public SqlStatement(List<IToken> tokens) {
		// All tokens form the top-level query, from which subqueries are split recursively.
		this.query = new SqlQuery(tokens);
	}

	/** Returns the query formed by all tokens of the statement. */
	public SqlQuery getQuery() {
		return query;
	}

	/**
	 * Returns whether the statement is no query itself but wraps one in parentheses (e.g.
	 * {@code INSERT INTO t (SELECT ...)}), i.e. it has no SELECT outside its subqueries.
	 */
	public boolean isSubqueryTolerant() {
		// Only own tokens count: for INSERT INTO t (SELECT ...) this is true, and for a plain
		// SELECT false.
		return !query.ownTokensContain(ETokenType.SELECT);
	}
}
