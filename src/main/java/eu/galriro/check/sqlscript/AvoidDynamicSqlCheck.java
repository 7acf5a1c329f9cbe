/*
 * Flags dynamic SQL statements of subtype exec or execute in SQLScript. The selection expression
 * matches STATEMENT entities with either subtype. The message is built from the subtype, extended
 * by the second start token for execute, and then upper-cased so the finding reads like the SQL
 * keywords.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check for Dynamic SQL in SQLScript
 */
@ACheck(name = "Avoid dynmaic SQL", description = "In SQLScript you can create dynamic SQL using one of the following commands: EXEC and EXECUTE IMMEDIATE. " +
"These commands allow the use of variables in SQLScript where they might not be supported. In these situations you risk injection attacks unless you perform " +
"input validation within the procedure. In some cases injection attacks can occur by way of data from another database table. To avoid potential vulnerabilities " + 
"from injection attacks, consider using the following methods instead of dynamic SQL:" + "<ul>" + 

"<li>Use static SQL statements. For example, use the static statement SELECT instead of EXECUTE IMMEDIATE and pass the values in the WHERE clause.</li>" + 

"<li>Use server-side JavaScript to write this procedure instead of using SQLScript.</li>" + 

"<li>Perform validation on input parameters within the procedure using either SQLScript or server-side JavaScript.</li>" + 

"<li>Use APPLY_FILTER if you need a dynamic WHERE condition</li>" + 

"<li>Use the SQL Injection Prevention Function</li>" + "</ul>" + 

"Source: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, Germany, 2016. Chapter 3.1. ", groupName = "Unwanted SQLScript Statements", languages = { ELanguage.SQLSCRIPT }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidDynamicSqlCheck extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		
		// The subtype is compared case-sensitively below against the lower-case form used in the
		// selection expression, so a subtype with different casing would not get the second token
		// appended.
		String subType = entity.getSubtype(); //exec or execute
		
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		
		// Only execute gets the second token appended, and the size guard avoids an out-of-range
		// access on a single-token start; execute followed by immediate gives "Usage of Dynamic
		// SQL by 'EXECUTE IMMEDIATE'", while exec gives 'EXEC'.
		if (subType.equals("execute") && tokens.size() > 1) {
			String identifier = tokens.get(1).getText(); //second token, e.g. 'IMMEDIATE'.
			subType += " " + identifier;
		}
		
		return "Usage of Dynamic SQL by '" + subType.toUpperCase() + "'";
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Both subtypes are covered by one expression joined with or.
		return "//STATEMENT[subtype('exec') or subtype('execute')]";
	}

}
