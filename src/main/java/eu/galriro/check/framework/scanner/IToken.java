package eu.galriro.check.framework.scanner;

/** A token produced by a scanner. */
public interface IToken {

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the text of the token. */
	String getText();

	/** Returns the (zero-based) offset of the first character of the token. */
	int getOffset();

	/** Returns the (zero-based, inclusive) offset of the last character of the token. */
	int getEndOffset();

	/** Returns the (zero-based) line number of the first character of the token. */
	int getLineNumber();

	/** Returns the language the token was scanned from. */
	ELanguage getLanguage();

	/** Returns the id of the origin (e.g. the uniform path) the token was scanned from. */
	String getOriginId();
}
