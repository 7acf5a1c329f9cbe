package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A string of a serialization stream. */
public class SerializedStringObject extends SerializedEntityBase {

	/** The value. */
	private String value;

	/** Constructor. */
	public SerializedStringObject(String value, SerializedEntityPool pool) {
		super(pool);
		this.value = value;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		// Replaces the string only in this entity. Every holder of this entity sees the new value.
		this.value = value;
	}
}
