package org.solmerio.engine.architecture.format;

import java.util.Locale;

/** The XML attributes of architecture files. */
public enum EArchitectureIOAttribute {

	/** The namespace of the root element. */
	XMLNS,

	/** The default policy for dependencies not covered by a policy (only "deny" is supported). */
	POLICY,

	/** Whether the architecture maps files instead of types. */
	FILE_BASED,

	/** Which findings are created. */
	FINDING_CREATION,

	/** Regex of the types (or files) assessed. */
	SCOPE_INCLUDE,

	/** Regex of the types (or files) not assessed. */
	SCOPE_EXCLUDE,

	/** Name of a component. */
	NAME,

	/** Dimension "width,height" of a component in the editor. */
	DIM,

	/** Position "x,y" of a component in the editor. */
	POS,

	/** Stereotype of a component. */
	STEREOTYPE,

	/** Type of a code mapping. */
	TYPE,

	/** Regex of a code mapping. */
	REGEX,

	/** Source component of a policy. */
	FROM,

	/** Target component of a policy. */
	TO,

	/** Bend points "x1,y1,x2,y2,..." of a policy in the editor. */
	POINTS,

	/** Source type of a dependency or source pattern of a constraint. */
	SOURCE,

	/** Target type of a dependency or target pattern of a constraint. */
	TARGET;

	/** Returns the XML name (lower case, '-' instead of '_'). */
	public String getXmlName() {
		// For example, FILE_BASED becomes "file-based". Locale.ROOT keeps the lowercasing of "I"
		// independent of the default locale.
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
