package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * A declared variable (or parameter) with its type and modifiers. Instances are compared by identity, as each stands
 * for one declaration. The declaring entity is not serialized, as a stored variable (e.g. a method parameter kept
 * for the next analysis round) needs only its name, type and modifiers.
 */
public class TypedVariable implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the variable. */
	private final String variableName;

	/** Name of the type as written (empty if not declared). */
	private final String typeName;

	/** Modifiers (e.g. FINAL, or the ABAP parameter kind such as IMPORTING). */
	private final Set<ETokenType> modifiers;

	/** The entity declaring the variable. */
	private final transient ShallowEntity declaringEntity;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, Set<ETokenType> modifiers,
			ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		// The modifiers are always copied, because addParameter in AbapLanguageFeatureParser
		// clears its set right after construction. An empty set is handled separately because
		// EnumSet.copyOf rejects an empty collection that is not an EnumSet.
		this.modifiers = modifiers.isEmpty() ? EnumSet.noneOf(ETokenType.class) : EnumSet.copyOf(modifiers);
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the name of the type as written (empty if not declared). */
	public String getTypeName() {
		return typeName;
	}

	/** Returns whether the variable is declared with the given modifier. */
	public boolean hasModifier(ETokenType modifier) {
		return modifiers.contains(modifier);
	}

	/** Returns the entity declaring the variable (null once deserialized). */
	public ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// An undeclared (empty) type makes the text start with a space.
		return typeName + " " + variableName;
	}
}
