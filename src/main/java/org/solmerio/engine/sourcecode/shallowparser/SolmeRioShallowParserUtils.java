package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods for using shallow parsers within processors. */
public class SolmeRioShallowParserUtils {

	/** Returns the shallow parser for the language, failing with a {@link SolmeRioException} if there is none. */
	public static IShallowParser createParser(ELanguage language) throws SolmeRioException {
		try {
			// The ShallowParserException becomes a SolmeRioException, so callers handle only the
			// latter. The message keeps both the language and the cause.
			return ShallowParserFactory.createParser(language);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("No shallow parser for language " + language + ": " + e.getMessage(), e);
		}
	}
}
