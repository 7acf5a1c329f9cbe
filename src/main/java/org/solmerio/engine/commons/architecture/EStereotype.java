package org.solmerio.engine.commons.architecture;

/** Stereotypes of architecture components, which modify how policies apply to them. */
public enum EStereotype {

	/** No stereotype. */
	NONE,

	/** The component may be used by all other components. */
	PUBLIC,

	/** The component may be used by all components that may use its parent. */
	COMPONENT_PUBLIC;
}
