package eu.galriro.check.framework.scanner;

/** Creates scanners for the languages in {@link ELanguage}. */
public class ScannerFactory {

	/** Returns a new scanner for the given text; the origin id (e.g. a uniform path) is attached to the tokens. */
	public static IScanner newScanner(ELanguage language, String text, String originId) {
		// Each call returns a new scanner, because a scanner keeps its own position.
		return new TableDrivenScanner(language, text, originId);
	}
}
