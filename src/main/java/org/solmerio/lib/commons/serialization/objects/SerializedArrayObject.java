package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** An array of a serialization stream; elements are boxed primitives or object handles (0 for null). */
public class SerializedArrayObject extends SerializedEntityBase {

	/** The handle of the array class (whose name is the JVM type, e.g. "[I"). */
	private final int classHandle;

	/** The elements. */
	private final List<Object> elements = new ArrayList<>();

	/** Constructor. */
	public SerializedArrayObject(int classHandle, SerializedEntityPool pool) {
		super(pool);
		// The class name must have at least two characters; its second one gives the element type
		// used on reading and writing.
		this.classHandle = classHandle;
	}

	/** Returns the handle of the array class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the elements (modifiable). */
	public List<Object> getElements() {
		// The serializer writes the list size as the array length, so adding or removing elements
		// changes the array's length.
		return elements;
	}
}
