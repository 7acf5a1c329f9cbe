/*
 * Scans every identifier-class token of the checked code for quoting and casing problems. execute
 * resets two SetMaps, then for each identifier token either skips it when double-quoted, reports
 * it when single-quoted, or records it under its upper-case form and reports it when mixed-cased.
 * After that pass, checkForMixedUsedUnquotedIdentifiers reports every recorded token whose
 * upper-case form was written in more than one spelling.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

@ACheck(name = "Unquoted identfieres", description = "<p>Internally unquoted identifiers are treated as uppercase. "
		+ "Thus it should be avoided to mix cases. This check will also produce findings for identifiers if the name itself is "
		+ "mixed cased (camel case). Camel-casing should be not used to seperate words in identifiers since this formatting "
		+ "might be lost when auto-formatting of the source code is applied (e.g. uppercase or lowercase all unquoted identifieres).</p>"
		+ "<p>See also: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, "
		+ "Germany, 2016. Chapter 5.1.</p>", groupName = "Bad Practice (SQLScript)", languages = {
				ELanguage.SQLSCRIPT })
public class UnquotedIdentifiersCheck extends CheckImplementationBase {

	// Maps each upper-cased identifier to every unquoted token spelled that way, so findings can
	// be placed on each occurrence.
	private final SetMap<String, IToken> identifierToTokenMap = new SetMap<String, IToken>();

	// Maps each upper-cased identifier to the distinct spellings seen; more than one spelling
	// triggers findings.
	private final SetMap<String, String> normalizedToActualNamesMap = new SetMap<String, String>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Both maps are instance fields, so clearing them first keeps identifiers from a previous
		// run out of this one.
		identifierToTokenMap.clear();
		normalizedToActualNamesMap.clear();

		for (IToken token : context.getTokens()) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.IDENTIFIER) {
				continue;
			}

			checkIdentifierAndFillMaps(token);
		}

		checkForMixedUsedUnquotedIdentifiers();
	}

	private void checkIdentifierAndFillMaps(IToken token) throws CheckException {
		String identifier = token.getText();

		if (isDoubleQuoted(identifier)) {
			return;
		}

		// Single-quoted tokens are reported and not recorded, so they never take part in the
		// casing comparison.
		if (isSingleQuoted(identifier)) {
			createFinding("Usage of single quotes at " + identifier, token);
			return;
		}

		addIdentifierToMaps(token);

		// The token is recorded before the mixed-case test, so a mixed-case name also joins the
		// cross-spelling comparison and can receive two findings.
		if (isMixedCased(identifier)) {
			createFinding("Un-quoted identifier '" + identifier + "' with mixed upper and lower case letters", token);
		}
	}

	private void checkForMixedUsedUnquotedIdentifiers() throws CheckException {
		for (String normalizedName : identifierToTokenMap.getKeys()) {
			Set<String> actualNames = normalizedToActualNamesMap.getCollection(normalizedName);
			// With foo and FOO both used, the key FOO holds the spellings foo and FOO, so every
			// token of either spelling gets a finding; a name only ever written FOO has one
			// spelling and is skipped.
			if (actualNames == null || actualNames.size() <= 1) {
				continue;
			}

			String findingsMessge = "Unquoted identifier is used in differnt casings " + actualNames;
			for (IToken token : identifierToTokenMap.getCollection(normalizedName)) {
				createFinding(findingsMessge, token);
			}
		}
	}

	/**
	 * Adds an identifier to internal maps.
	 */
	private void addIdentifierToMaps(IToken token) {
		String normalizedIdentifier = token.getText().toUpperCase();

		identifierToTokenMap.add(normalizedIdentifier, token);

		normalizedToActualNamesMap.add(normalizedIdentifier, token.getText());
	}

	private static boolean isDoubleQuoted(String identifier) {
		return identifier.startsWith("\"") && identifier.endsWith("\"");
	}

	private static boolean isSingleQuoted(String identifier) {
		return identifier.startsWith("'") && identifier.endsWith("'");
	}

	private static boolean isMixedCased(String identifier) {
		// Case conversion changes a string only if it has letters of the other case, so myTable
		// differs from both MYTABLE and mytable and is mixed, while MY_TABLE or a name without
		// letters is not.
		boolean containsLowerCaseLetters = !identifier.equals(identifier.toUpperCase());
		boolean containsUperCaseLetters = !identifier.equals(identifier.toLowerCase());
		return containsLowerCaseLetters && containsUperCaseLetters;
	}

}
