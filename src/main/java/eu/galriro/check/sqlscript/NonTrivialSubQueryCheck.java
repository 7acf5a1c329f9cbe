/*
 * Reports sub-queries that are themselves complex. For a given SqlStatement, checkSqlStatement
 * chooses the query to inspect through getQueryToCheck and then examines only that query's direct
 * sub-queries. A sub-query counts as non-trivial if it contains a nested sub-query or any token
 * from NON_TRIVIAL_TOKENS.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.EnumSet;

/**
 * Check for non-trivial SQL subqueries.
 */
@ACheck(name = "Non-trivial sub-queries", description = "<p>Non-trivial sub-queries increase the complexity of SQL statemetns and should be better extracted as spearate queries where the result is stored in a table variable. This will result in easer to comprehend code since the names of the table variables convey the meaning of the query. Furhtermore, extracting sub-queries allows to easer reuse common expressions.</p>"
		+ "<p>Non-trivial sub-queries are queries which again contain a sub-query "
		+ "or a keyword (e.g. WHERE, JOIN, ...) that indicates a complex query</p>"
		+ "<p>See also: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, "
		+ "Germany, 2016. Chapter 13.1 and 13.2.", groupName = "Complex statement (SQLScript)", languages = { ELanguage.SQLSCRIPT }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NonTrivialSubQueryCheck extends SqlStatementCheckBase {

	// Any of these token types marks a sub-query as non-trivial, so adding a type here widens the
	// check; a sub-query with a WHERE clause but no nested query is reported.
	private static final EnumSet<ETokenType> NON_TRIVIAL_TOKENS = EnumSet.of(ETokenType.WHERE, ETokenType.JOIN,
			ETokenType.GROUP, ETokenType.HAVING, ETokenType.UNION);

	/** {@inheritDoc} */
	@Override
	protected void checkSqlStatement(SqlStatement statement) throws CheckException {
		// Deeper levels are seen only through hasSubquery, so a nested sub-query causes its parent
		// to be reported rather than itself.
		for (SqlQuery subquery : getQueryToCheck(statement).getSubqueries()) {

			// A plain sub-query with no nested query and none of the listed tokens produces no
			// finding.
			if (!subquery.hasSubquery() && !subquery.containsAnyToken(NON_TRIVIAL_TOKENS)) {
				continue;
			}

			createFinding("Non-trivial subquery", subquery);

		}

	}

	/**
	 * For subquery-tolerant statements with a single subquery, the
	 * interesting subqueries are nested one layer deeper.
	 */
	private static SqlQuery getQueryToCheck(SqlStatement statement) {
		// For a subquery-tolerant statement whose top query has exactly one sub-query, that
		// sub-query becomes the root so its own sub-queries are checked; with zero or several
		// sub-queries the top query is used.
		if (statement.isSubqueryTolerant() && statement.getQuery().getSubqueries().size() == 1) {
			return statement.getQuery().getSubqueries().get(0);
		}

		return statement.getQuery();
	}

}
