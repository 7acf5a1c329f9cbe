/*
 * Reports reads of selected SY fields, by default UNAME and SYSID, through the system-variables
 * base class. The base takes the field list from getFieldsToCheck and passes tokens to
 * performSystemVariableCheck. That method skips tokens inside control statements while the ignore
 * option is on, and otherwise records a finding on the token.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Detects the usage of system variables.
 */
@ACheck(name = UsageOfSystemVariablesCheck.CHECK_NAME, groupName = "Security", parameters = {}, languages = {
		ELanguage.ABAP }, description = "" + "<p>"
				+ "A system variable, e.g., SY-UNAME (user name of current user) or SY-SYSID (SAP system id) is accessed. "
				+ "System variables which contain user, installation or client specific values should be avoided, "
				+ "since these may lead to different behavior depending on logon data or platform." + "</p>", defaultEnablement = EFindingEnablement.YELLOW)
public class UsageOfSystemVariablesCheck extends SystemVariablesCheckBase {

	/** Check name */
	static final String CHECK_NAME = "Usage of system variables (SY-...)";

	/** Fields to check */
	@ACheckOption(name = CHECK_NAME + " - relevant system fields", description = "Fields of SY structure which should be searched.")
	private String fieldsToCheck = "UNAME, SYSID";

	/** Whether usages inside control statements are ignored. */
	@ACheckOption(name = CHECK_NAME + " - ignore control statements", description = "If true, control statements are ignored (when checked with Control flow depending on system variable (SY-...)).")
	private boolean ignoreControlStatements = true;


	/** {@inheritDoc} */
	@Override
	protected String getFieldsToCheck() {
		// The comma-separated option string is returned as it is, with spaces included. Splitting
		// and matching are left to the base class.
		return fieldsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected void performSystemVariableCheck(IToken token) throws CheckException {
		// When ignoreControlStatements is false, every token passed in yields a finding.
		if (ignoreControlStatements && isInControlStatement(token)) {
			return;
		}
		// Upper-casing keeps the message uniform, e.g. a token sy-uname gives "Usage of system
		// variable SY-UNAME".
		createFinding("Usage of system variable " + token.getText().toUpperCase(), token);
	}

}
