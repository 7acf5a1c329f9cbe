/*
 * Reports SQLScript cursors as findings. The two overrides feed the inherited
 * EntityFindingCheckBase: one returns an XPath-style expression selecting ATTRIBUTE entities of
 * subtype cursor, the other turns a matched entity into a message that names the cursor when
 * enough start tokens exist.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

@ACheck(name = "Avoid cursors", description = "<p>Cursors imply row-at-a-time processing. As a consequence,"
		+ "opportunities for optimizations by the SQL engine are missed. So you should consider replacing the use of"
		+ "cursors with loops, by SQL statements</p>"
		+ "<p>See also: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, "
		+ "Germany, 2016. Chapter 13.8.</p>", groupName = "Unwanted SQLScript Statements", languages = { ELanguage.SQLSCRIPT }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidCursorCheck extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		String message = "Usage of cursor";

		List<IToken> tokens = entity.ownStartTokens();

		// Only lists of three or more start tokens carry a name, and shorter ones keep the bare
		// message; with a third token text of c1 the result is "Usage of cursor 'c1'".
		if (tokens.size() > 2) {
			String identifier = tokens.get(2).getText(); // the third token
															// is the
															// identifier

			message += " '" + identifier + "'";
		}

		return message;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//ATTRIBUTE[subtype('cursor')]";
	}

}
