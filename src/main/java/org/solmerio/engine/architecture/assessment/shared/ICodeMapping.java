package org.solmerio.engine.architecture.assessment.shared;

import org.solmerio.engine.architecture.format.ECodeMappingType;

/** Maps types (or files) to a component by a regular expression on their names. */
public interface ICodeMapping {

	/** Returns whether matching types are included or excluded. */
	ECodeMappingType getType();

	/** Returns the regular expression (matched against the whole name). */
	String getRegex();
}
