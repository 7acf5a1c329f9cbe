package eu.galriro.check.iec61131;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Assert that all keywords and operators within IEC61131-3 Structured Text (ST) are
 * written in uppercase.
 * 
 */
@ACheck(name = "Assert uppercase keywords and operators",
		description = "All keywords and operators in Structured Text should be written in uppercase.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.IEC61131,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AssertUppercaseKeywordsAndOperators extends EntityTokenCheckBase {

	/** The given selection selects all parsed Entities. */
	@Override
	public String getXPathSelectionString() {
		// Every entity is selected, so every keyword and operator token reached through the tree
		// is checked.
		return "//*";
	}

	/** {@inheritDoc} */
	@Override
	public void processTokens(List<IToken> tokens) throws CheckException {
		for (IToken token : tokens) {

			if (!token.getType().isKeyword() && !token.getType().isOperator()) {
				continue;
			}

			// Text is trimmed first so surrounding whitespace does not affect the comparison or
			// the suggested replacement.
			String text = token.getText().trim();

			if (!isUpperCase(text)) {
				// A token typed as both keyword and operator is reported as an operator.
				String prefix = "Keyword";
				if (token.getType().isOperator()) {
					prefix = "Operator";
				}

				createFinding(prefix + " should be written in uppercase"
						+ " (" + text + " -> " + text.toUpperCase() + ").", token);
			}
		}
	}

	/**
	 * Checks if a given keyword or operator is written in uppercase. 
	 * @return true if the keyword or operator is written in upper case, false otherwise.
	 */
	public static boolean isUpperCase(String text) {
		// Null or empty text counts as not uppercase, so a blank keyword token would still produce
		// a finding.
		if (text == null || text.length() == 0) {
			return false;
		}

		// Characters without case, such as symbols in ":=", equal their uppercase form, so
		// symbolic operators always pass.
		return text.equals(text.toUpperCase());
	}
}
