package org.solmerio.engine.abap.util;

import java.util.regex.Pattern;

/**
 * Types of the includes of an ABAP class. An include name is the class name padded with '=' to 30 characters,
 * followed by the include type suffix.
 */
public enum EClassIncludeType {

	/** Implementation of a single method (CM001, CM002, ...). */
	CMxxx("CM[0-9A-Z]{3}"),

	/** Public section. */
	CU("CU"),

	/** Protected section. */
	CO("CO"),

	/** Private section. */
	CI("CI");

	/** Length of the padded class name. */
	private static final int CLASS_NAME_LENGTH = 30;

	/** The pattern of the suffix. */
	private final Pattern suffixPattern;

	/** Constructor. */
	EClassIncludeType(String suffixPattern) {
		this.suffixPattern = Pattern.compile(suffixPattern);
	}

	/** Returns whether the include name is an include of this type. */
	public boolean matches(String includeName) {
		// Names of 30 characters or fewer have no suffix. Everything after the padding must match,
		// so the padded name plus "CM00A" is CMxxx, while "CUX" or a lowercase "cm001" match no
		// type.
		return includeName.length() > CLASS_NAME_LENGTH
				&& suffixPattern.matcher(includeName.substring(CLASS_NAME_LENGTH)).matches();
	}
}
