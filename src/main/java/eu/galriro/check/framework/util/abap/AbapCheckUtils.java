package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

/** Utility methods for ABAP checks. */
public class AbapCheckUtils {

	/**
	 * Returns the text of a character literal ({@code 'text'} or {@code `text`}) without the quotes and with doubled
	 * quotes reduced to one, or null if the token is no such literal.
	 */
	public static String getUnquotedTextForCharcterLiteral(IToken token) {
		String text = token.getText();
		// Text of fewer than two characters cannot hold both quotes, so a lone "'" returns null.
		if (text.length() < 2) {
			return null;
		}
		char quote = text.charAt(0);
		if ((quote != '\'' && quote != '`') || text.charAt(text.length() - 1) != quote) {
			return null;
		}
		// Only the literal's own quote is collapsed: 'it''s' gives it's.
		return text.substring(1, text.length() - 1).replace("" + quote + quote, "" + quote);
	}

	/**
	 * Returns whether the (normalized) name denotes a variable visible at the entity according to the type
	 * resolution (false without type resolution).
	 */
	public static boolean isVariable(String name, ShallowEntity entity, ITypeResolution typeResolution) {
		if (typeResolution == null) {
			return false;
		}
		// The name is normalized like the stored variables, so case and a leading '!' do not
		// matter.
		return typeResolution.getTypeLookup(entity).getTypeInfo(AbapLanguageFeatureParser.normalizeVariable(name)) != null;
	}
}
