package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.List;

/**
 * Base class for checks on the SQL statements (statements containing a SELECT) of SQLScript code. Only the own start
 * tokens of a statement are checked, so that the statements within a block are not checked again with it.
 */
public abstract class SqlStatementCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Every statement is selected; the SELECT test below drops those that are no SQL
		// statements.
		return "//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Any SELECT counts, even one inside parentheses, so an INSERT with a parenthesized query
		// is checked as well.
		if (tokens.stream().anyMatch(token -> token.getType() == ETokenType.SELECT)) {
			checkSqlStatement(new SqlStatement(tokens));
		}
	}

	/** Checks one SQL statement. */
	protected abstract void checkSqlStatement(SqlStatement statement) throws CheckException;

	/** Creates a finding covering the tokens of the query. */
	protected void createFinding(String message, SqlQuery query) throws CheckException {
		List<IToken> tokens = query.getTokens();
		// The query needs at least one token; the finding spans from the first to the last token,
		// subqueries included.
		context.createFindingForOffsets(message, tokens.get(0).getOffset(),
				tokens.get(tokens.size() - 1).getEndOffset());
	}
}
