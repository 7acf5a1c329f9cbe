package org.solmerio.lib.commons.serialization.classes;

/** A field of type long. */
public class SerializedLongField extends SerializedField {

	/** Constructor. */
	public SerializedLongField(String name) {
		// 'J' is the serialization type code of long; 'L' means object.
		super('J', name);
	}
}
