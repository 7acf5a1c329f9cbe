package org.solmerio.engine.architecture.format;

/** Whether a code mapping adds types to a component or removes them again. */
public enum ECodeMappingType {

	/** Types matching the regex belong to the component. */
	INCLUDE,

	/** Types matching the regex do not belong to the component, even if included. */
	EXCLUDE
}
