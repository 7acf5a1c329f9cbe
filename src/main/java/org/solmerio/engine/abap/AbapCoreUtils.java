package org.solmerio.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/** Basic utilities for ABAP sources and their paths. */
public class AbapCoreUtils {

	/** Encoding of exported ABAP sources. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/** Encoding of the entry names of zip files exported from ABAP systems. */
	public static final Charset ABAP_ZIP_ENCODING = StandardCharsets.UTF_8;

	/** Names of programs generated for BW transformations ("GP" followed by a generated id). */
	public static final Pattern GENERATED_BW_PROGRAM_NAME = Pattern.compile("GP[0-9A-Z]{20,}");

	/** Suffix of ABAP source files. */
	/* package */ static final String ABAP_FILE_SUFFIX = ".abap";

	/** Replaces the slashes of namespaces in file names. */
	/* package */ static final char NAMESPACE_SEPARATOR_IN_PATHS = '#';

	/** File names of generated BW programs: the BW object's description and the program in parentheses. */
	/* package */ static final Pattern BW_FILE_NAME = Pattern.compile(".* \\((" + GENERATED_BW_PROGRAM_NAME + ")\\)");

	/** Returns whether the path is the source of a program generated for a BW transformation. */
	public static boolean isBwTransformedPath(String uniformPath) {
		// Without a slash lastIndexOf gives -1, so the whole path is taken as the file name.
		String fileName = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		// The suffix check is case-sensitive. The pattern must cover the whole base name: a
		// description, a blank, then "(GP" with at least 20 digits or capitals and ")".
		return fileName.endsWith(ABAP_FILE_SUFFIX)
				&& BW_FILE_NAME.matcher(fileName.substring(0, fileName.length() - ABAP_FILE_SUFFIX.length())).matches();
	}

	/**
	 * Formats an identifier as it appears in source file names: upper case, without surrounding quotes and blanks,
	 * with namespace slashes replaced.
	 */
	public static String formatAbapIdentifier(String identifier) {
		String name = identifier.trim();
		// Only the opening character is tested, yet both the first and the last character are
		// removed. For example, "'zcl_a' " gives "ZCL_A". The length check keeps a lone quote as
		// it is.
		if (name.length() > 1 && (name.startsWith("'") || name.startsWith("`"))) {
			name = name.substring(1, name.length() - 1).trim();
		}
		// Locale.ROOT keeps the result independent of the default locale. For example, "/abc/foo"
		// gives "#ABC#FOO".
		return name.toUpperCase(Locale.ROOT).replace('/', NAMESPACE_SEPARATOR_IN_PATHS);
	}

	/**
	 * Creates the element name for a source path (see {@link ParsedAbapElementPath}). Paths not following the layout
	 * are taken as programs named after their file.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String path) {
		try {
			return new ParsedAbapElementPath(path).getElementName();
		} catch (SolmeRioException e) {
			// This fallback turns '#' back into '/', but it does not unwrap BW file names as
			// ParsedAbapElementPath does.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			if (fileName.endsWith(ABAP_FILE_SUFFIX)) {
				fileName = fileName.substring(0, fileName.length() - ABAP_FILE_SUFFIX.length());
			}
			return new UniqueAbapElementName(fileName.replace(NAMESPACE_SEPARATOR_IN_PATHS, '/'),
					EAbapObjectType.PROG);
		}
	}
}
