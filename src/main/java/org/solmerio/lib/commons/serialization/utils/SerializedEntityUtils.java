package org.solmerio.lib.commons.serialization.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/** Utility methods for serialized entities. */
public class SerializedEntityUtils {

	/** Returns all objects of the pool that are instances of the class, including instances of sub classes. */
	public static List<SerializedObject> findInstancesOf(SerializedClass serializedClass, SerializedEntityPool pool) {
		List<SerializedObject> result = new ArrayList<>();
		for (SerializedObject object : pool.getEntities(SerializedObject.class)) {
			// Builds the full hierarchy for each object of the pool, so the cost grows with pool
			// size times hierarchy depth. Matching relies on equals of SerializedClass.
			if (object.getClassHierarchy().contains(serializedClass)) {
				result.add(object);
			}
		}
		return result;
	}
}
