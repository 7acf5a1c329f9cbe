package org.solmerio.engine.architecture.format;

import java.util.Locale;

/** The XML elements of architecture files. */
public enum EArchitectureIOElement {

	/** The root element. */
	SOLMERIO_ARCHITECTURE,

	/** A component (nested for sub components). */
	COMPONENT,

	/** A code mapping of a component. */
	CODE_MAPPING,

	/** The comment of a component. */
	COMMENT,

	/** A policy allowing dependencies between two components. */
	ALLOW,

	/** A policy denying dependencies between two components. */
	DENY,

	/** A policy tolerating dependencies between two components. */
	TOLERATE,

	/** A tolerated dependency between two types within a policy. */
	DEPENDENCY,

	/** A constraint forbidding dependencies between types matching two patterns. */
	CONSTRAINT;

	/** Returns the XML name (lower case, '-' instead of '_'). */
	public String getXmlName() {
		// For example, SOLMERIO_ARCHITECTURE becomes "solmerio-architecture". The policy elements
		// share the names of the policy types so the writer can find them with valueOf.
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
