package org.solmerio.engine.index.shared.element_details;

import java.util.HashMap;
import java.util.Map;

/** The declared types of the local variables of a (structured text) file. */
public class VariableDeclarationDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Maps variable names to type names. */
	private final HashMap<String, String> typesByVariable;

	/** Constructor. */
	public VariableDeclarationDetail(Map<String, String> typesByVariable) {
		// The map is copied, so later changes to the caller's map do not affect this detail.
		this.typesByVariable = new HashMap<>(typesByVariable);
	}

	/** Returns the type of the given local variable or null if it is not declared. */
	public String getTypeOfLocalVariable(String variableName) {
		// Null means undeclared. A variable mapped to a null value also yields null, so the two
		// cases cannot be told apart.
		return typesByVariable.get(variableName);
	}
}
