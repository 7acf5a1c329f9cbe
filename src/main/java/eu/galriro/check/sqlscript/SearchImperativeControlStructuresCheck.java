/*
 * Reports each IF, WHILE and FOR statement in SQLScript. The selection expression matches
 * STATEMENT entities of those three subtypes, and the message repeats the matched subtype in upper
 * case, so a while statement yields "Imperative control structure found: 'WHILE'".
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Check that returns IF, WHILE and FOR occurrences
 */
@ACheck(name = "Search imperative control structures", description = "<p>Usage of imperative control structures (IF, WHILE, FOR) hinders parallel execution of SQL statements.</p>", groupName = "Search SQLScript Statements", languages = { ELanguage.SQLSCRIPT }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SearchImperativeControlStructuresCheck extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// String.format fills the three placeholders in order, producing the same expression as
		// writing the subtypes inline.
		return String.format("//STATEMENT[subtype('%s') or subtype('%s') or subtype('%s')]", "if", "while", "for");
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Imperative control structure found: '" + entity.getSubtype().toUpperCase() + "'";
	}

}
