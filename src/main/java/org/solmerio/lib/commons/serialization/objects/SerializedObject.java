package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * An object of a serialization stream. It holds one {@link SerializedClassValues} for each class of its hierarchy,
 * starting with the top-most super class.
 */
public class SerializedObject extends SerializedEntityBase {

	/** The handle of the object's class. */
	private final int classHandle;

	/** The values per class. */
	private final List<SerializedClassValues> classValues;

	/** Constructor. */
	public SerializedObject(int classHandle, List<SerializedClassValues> classValues, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		// Copied so that later changes to the caller's list do not reach this object.
		// getClassValues hands out this copy itself, so changes made through it do show here.
		this.classValues = new ArrayList<>(classValues);
	}

	/** Returns the handle of the object's class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the values per class (modifiable), top-most super class first. */
	public List<SerializedClassValues> getClassValues() {
		return classValues;
	}

	/** Returns the classes of the hierarchy, top-most super class first. */
	public List<SerializedClass> getClassHierarchy() {
		List<SerializedClass> hierarchy = new ArrayList<>();
		// Walks from the object's own class up through getSuperClass until that returns null. The
		// list is reversed afterwards so that index i matches index i of classValues, which is
		// also top-most first.
		for (SerializedClass current = getPool().getEntity(classHandle,
				SerializedClass.class); current != null; current = current.getSuperClass()) {
			hierarchy.add(current);
		}
		Collections.reverse(hierarchy);
		return hierarchy;
	}

	/**
	 * Returns the value of the named field (searched from the object's class upwards): a boxed primitive or the
	 * handle of the referenced object (0 for null).
	 */
	public Object getFieldValue(String fieldName) {
		int[] position = findField(fieldName);
		// position[0] selects the class values, and position[1] selects the value within them.
		return classValues.get(position[0]).getValues().get(position[1]);
	}

	/** Sets the value of the named field: a boxed primitive or an object handle (0 for null). */
	public void setFieldValue(String fieldName, Object value) {
		int[] position = findField(fieldName);
		classValues.get(position[0]).getValues().set(position[1], value);
	}

	/** Returns the index of the class values and of the value for the field; fails if there is no such field. */
	private int[] findField(String fieldName) {
		List<SerializedClass> hierarchy = getClassHierarchy();
		// Searches from the object's own class upwards, so a field declared in a sub class hides a
		// field of the same name in a super class.
		for (int i = hierarchy.size() - 1; i >= 0; i--) {
			int fieldIndex = hierarchy.get(i).getFieldIndex(fieldName);
			if (fieldIndex >= 0) {
				return new int[] { i, fieldIndex };
			}
		}
		// The last entry of the hierarchy is the object's own class.
		throw new IllegalArgumentException("No field " + fieldName + " in object of class "
				+ hierarchy.get(hierarchy.size() - 1).getName());
	}
}
