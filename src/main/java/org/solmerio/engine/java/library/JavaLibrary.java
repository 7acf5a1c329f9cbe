package org.solmerio.engine.java.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for Java source files. */
public class JavaLibrary {

	/** Pattern for comments (removed before searching the package declaration). */
	private static final Pattern COMMENT_PATTERN = Pattern.compile("/\\*.*?\\*/|//[^\\n]*", Pattern.DOTALL);

	/** Pattern for the package declaration. */
	private static final Pattern PACKAGE_PATTERN = Pattern.compile("^\\s*package\\s+([\\w.\\s]+?)\\s*;",
			Pattern.MULTILINE);

	/**
	 * Returns the fully qualified name of the (primary) class of a Java file,
	 * built from the package declaration of the content and the file name.
	 */
	public static String getFQClassName(String uniformPath, String content) {
		String className = StringUtils.stripSuffix(UniformPathUtils.getElementName(uniformPath), ".java");
		// Comments are replaced by a space rather than removed, so a commented-out package line is
		// ignored and the tokens around a comment don't merge.
		Matcher matcher = PACKAGE_PATTERN.matcher(COMMENT_PATTERN.matcher(content).replaceAll(" "));
		if (!matcher.find()) {
			// Without a package declaration the simple class name is returned.
			return className;
		}
		// Whitespace inside the name is dropped, e.g. "org . foo" gives "org.foo".
		return matcher.group(1).replaceAll("\\s", "") + "." + className;
	}
}
