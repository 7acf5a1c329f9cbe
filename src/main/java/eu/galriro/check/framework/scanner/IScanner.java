package eu.galriro.check.framework.scanner;

import java.io.IOException;

/** A scanner that splits a text into {@link IToken}s. Use {@link ScannerFactory} to obtain one. */
public interface IScanner {

	/**
	 * Returns the next token or null at the end of the text. A {@link ScannerException} reports a lexical error; the
	 * scanner has then skipped the offending text and may be asked for further tokens.
	 */
	IToken getNextToken() throws IOException, ScannerException;
}
