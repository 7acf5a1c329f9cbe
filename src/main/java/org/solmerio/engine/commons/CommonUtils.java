package org.solmerio.engine.commons;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods commonly needed by processors. */
public class CommonUtils {

	/** Returns whether the value equals one of the options. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... options) {
		// With no options this returns false.
		for (T option : options) {
			// A null option matches only a null value. Calling equals on the option lets the value
			// be null.
			if (option == null ? value == null : option.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Compiles the regular expression, converting syntax errors into a {@link SolmeRioException}. */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			// The original exception is kept as the cause.
			throw wrapPatternSyntaxException(e);
		}
	}

	/** Wraps the syntax error into a {@link SolmeRioException} with a readable message. */
	public static SolmeRioException wrapPatternSyntaxException(PatternSyntaxException e) {
		return new SolmeRioException("Illegal regular expression '" + e.getPattern() + "': " + e.getDescription(), e);
	}

	/** Returns the charset of the given name, converting errors into a {@link SolmeRioException}. */
	public static Charset obtainEncoding(String encodingName) throws SolmeRioException {
		try {
			// Both illegal and unsupported names become a SolmeRioException that keeps the cause.
			return Charset.forName(encodingName);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			throw new SolmeRioException("Unsupported encoding: " + encodingName, e);
		}
	}
}
