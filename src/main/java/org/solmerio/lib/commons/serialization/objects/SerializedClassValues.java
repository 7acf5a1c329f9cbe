package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data an object holds for one class of its hierarchy: the field values by field position (boxed primitives, or
 * handles for objects with 0 for null) and, for classes with a writeObject method or externalizable classes, the
 * additional data written (byte[] block data and object handles).
 */
public class SerializedClassValues {

	/** The field values. */
	private final List<Object> values;

	/** The additional data written by the class. */
	private final List<Object> annotation = new ArrayList<>();

	/** Creates values for the given number of fields, all initially null. */
	public SerializedClassValues(int fieldCount) {
		// nCopies gives null values, which the serializer writes as 0, false or a null reference
		// depending on the field type; the parser passes 0 and appends.
		values = new ArrayList<>(Collections.nCopies(fieldCount, null));
	}

	/** Returns the field values (modifiable). */
	public List<Object> getValues() {
		return values;
	}

	/** Returns the additional data written by the class (modifiable). */
	public List<Object> getAnnotation() {
		return annotation;
	}
}
