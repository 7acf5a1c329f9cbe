/*
 * Supplies the critical-statements base class with the keyword list and message prefix for
 * suspicious ABAP statements. Through getStatements and getFindingsMessage, the base gets the
 * keywords to report and the text that starts each finding. The check is off by default and runs
 * on the abstract syntax tree.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@ACheck(name = SuspiciousStatementsCheck.CHECK_NAME, description = "<p>"
		+ "Suspicious statements are statements which may introduce security risks if not used properly." + "</p><p>"
		+ "Examples of such statements are:" + "</p><ul>"
		+ "<li>CALL TRANSACTION - executes the stated SAP transaction code, authorization of the user is only check if stated explicitly.</li>"
		+ "<li>EXEC SQL - executes native SQL</li>" + "</ul>"
		+ "<p>The list of relevant statements is specified in the analysis profile.</p>", parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE }, groupName = "Security", defaultEnablement = EFindingEnablement.OFF, languages = {
						ELanguage.ABAP })
public class SuspiciousStatementsCheck extends CriticalStatementsCheckBase {

	static final String CHECK_NAME = "Suspicious Statements";

	// The default set holds two multi-word keywords. The option replaces it with a comma-separated
	// list.
	@ACheckOption(name = CHECK_NAME + " - List of Statements", description = "Comma separted list of keywords which introduce suspicious statements.")
	private Set<String> suspiciousStatements = new HashSet<String>(
			CollectionUtils.asHashSet("CALL TRANSACTION", "EXEC SQL"));

	/** {@inheritDoc} */
	@Override
	protected Set<String> getStatements() {
		// The field itself is returned, so the base sees exactly the configured set.
		return suspiciousStatements;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessage() {
		// The trailing space separates this prefix from any text placed after it.
		return "Suspicious statement: ";
	}

}
