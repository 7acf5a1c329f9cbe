package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Utility methods for scanning texts. */
public class ScannerUtils {

	/** Returns the tokens of the given text; lexical errors are skipped. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		// With a null origin id, the tokens return null from getOriginId.
		return getTokens(text, language, null);
	}

	/** Returns the tokens of the given text, marked with the given origin id; lexical errors are skipped. */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		try {
			// The error list is dropped, so a lexical error only leaves a gap in the returned
			// tokens.
			readTokens(ScannerFactory.newScanner(language, text, originId), tokens, new ArrayList<>());
		} catch (IOException e) {
			CCSMAssert.fail("Scanning a string cannot cause an I/O error: " + e.getMessage());
		}
		return tokens;
	}

	/** Reads all tokens of the scanner into the token list, collecting lexical errors in the exception list. */
	public static void readTokens(IScanner scanner, List<IToken> tokens, List<ScannerException> exceptions)
			throws IOException {
		while (true) {
			try {
				IToken token = scanner.getNextToken();
				if (token == null) {
					return;
				}
				tokens.add(token);
			} catch (ScannerException e) {
				// An error does not end the loop. The scanner has skipped the offending text, and
				// only a null token stops reading.
				exceptions.add(e);
			}
		}
	}
}
