package org.solmerio.lib.commons.serialization.classes;

/**
 * A field declared in a {@link SerializedClass}. The type code is the one of the serialization format: B, C, D, F, I,
 * J, S or Z for primitives, L for objects and [ for arrays.
 */
public class SerializedField {

	/** The type code. */
	private final char typeCode;

	/** The field name. */
	private final String name;

	/** Constructor. */
	public SerializedField(char typeCode, String name) {
		this.typeCode = typeCode;
		this.name = name;
	}

	/** Returns the type code. */
	public char getTypeCode() {
		return typeCode;
	}

	/** Returns the field name. */
	public String getName() {
		return name;
	}

	/** Returns whether the field holds a primitive value. */
	public boolean isPrimitive() {
		// Any code other than L and [ counts as primitive, so it is sorted before object fields
		// and written without a type string.
		return typeCode != 'L' && typeCode != '[';
	}
}
