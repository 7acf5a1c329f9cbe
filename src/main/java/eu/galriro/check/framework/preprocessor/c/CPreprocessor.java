package eu.galriro.check.framework.preprocessor.c;

import java.util.regex.Pattern;

/** Constants of the C preprocessor. */
public class CPreprocessor {

	/** Pattern of an include directive; group 1 is the included file name (without quotes or brackets). */
	public static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*#\\s*include\\s*[<\"]([^>\"]+)[>\"]");
}
