package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;

/** Utility methods for traversing resource trees. */
public class ResourceTraversalUtils {

	/** Returns all elements of the given type in the tree below (and including) the root, in depth-first order. */
	public static <E extends IElement> List<E> listElements(IResource root, Class<E> type) {
		List<E> result = new ArrayList<>();
		// The root is included if it has the type; parents come before their children.
		collectElements(root, type, result);
		return result;
	}

	/** Adds the elements of the given type below the resource to the result. */
	private static <E extends IElement> void collectElements(IResource resource, Class<E> type, List<E> result) {
		if (type.isInstance(resource)) {
			result.add(type.cast(resource));
		}
		// Children are visited only when hasChildren() is true.
		if (resource.hasChildren()) {
			for (IResource child : resource.getChildren()) {
				collectElements(child, type, result);
			}
		}
	}

	/** Returns a map from uniform paths to the elements of the given type in the tree. */
	public static <E extends IElement> Map<String, E> createUniformPathToElementMap(IResource root, Class<E> type) {
		Map<String, E> result = new HashMap<>();
		for (E element : listElements(root, type)) {
			// If two elements share a uniform path, the one later in depth-first order replaces
			// the earlier.
			result.put(element.getUniformPath(), element);
		}
		return result;
	}
}
