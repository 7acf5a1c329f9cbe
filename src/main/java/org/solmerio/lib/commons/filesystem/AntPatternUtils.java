package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

/**
 * Converts Ant patterns to regular expressions. In an Ant pattern, "?" matches one character and "*" any number of
 * characters except "/", while "**" matches any number of path segments (including none). A pattern ending in "/"
 * matches everything below that directory.
 */
public class AntPatternUtils {

	/** Converts the Ant pattern (backslashes count as "/") to a regular expression pattern. */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = FileSystemUtils.normalizeSeparators(antPattern);
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
				// "dir/**" also matches "dir" itself
				regex.append("(?:/.*)?");
				i += 3;
			} else if (pattern.startsWith("**/", i) && (i == 0 || pattern.charAt(i - 1) == '/')) {
				// any number of directories
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else {
				if (c == '*') {
					regex.append("[^/]*");
				} else if (c == '?') {
					regex.append("[^/]");
				} else {
					// These regex metacharacters are escaped to match literally, e.g. "a.b"
					// becomes "a\.b". "*" and "?" were handled above.
					if ("\\.[]{}()+-^$|".indexOf(c) >= 0) {
						regex.append('\\');
					}
					regex.append(c);
				}
				i++;
			}
		}
		return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
	}
}
