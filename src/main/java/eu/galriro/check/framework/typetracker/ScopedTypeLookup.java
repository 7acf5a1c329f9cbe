package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables visible in a scope: those declared in the scope itself hide those of the enclosing scopes.
 */
public class ScopedTypeLookup {

	/** Lookup of the enclosing scope (null for the outermost). */
	private final ScopedTypeLookup parent;

	/** The variables declared in this scope by name (later declarations win). */
	private final Map<String, TypedVariable> variables = new HashMap<>();

	/** Constructor. */
	public ScopedTypeLookup(ScopedTypeLookup parent, List<TypedVariable> variables) {
		this.parent = parent;
		// For duplicate names in one scope, the later variable replaces the earlier one.
		variables.forEach(variable -> this.variables.put(variable.getVariableName(), variable));
	}

	/** Returns the variable visible under the name, or null. */
	public TypedVariable getTypeInfo(String variableName) {
		// The innermost scope is searched first, so an inner declaration hides an outer one with
		// the same name.
		for (ScopedTypeLookup scope = this; scope != null; scope = scope.parent) {
			TypedVariable variable = scope.variables.get(variableName);
			if (variable != null) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Returns whether the name refers to a variable declared by another entity than the given declaration, i.e.
	 * whether that declaration is shadowed in this scope.
	 */
	public boolean isShadowingVariable(String variableName, ShallowEntity declaration) {
		TypedVariable variable = getTypeInfo(variableName);
		// Declarations are compared by identity. An unknown name never counts as shadowing.
		return variable != null && variable.getDeclaringEntity() != declaration;
	}
}
