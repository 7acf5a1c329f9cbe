package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/** Utility methods for searching and traversing trees of {@link ShallowEntity}s (depth-first, pre-order). */
public class ShallowEntityTraversalUtils {

	/** Returns all given entities and their (transitive) children. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Same as {@link #listAllEntities(Collection)}. */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return listAllEntities(entities);
	}

	/** Returns all entities (including transitive children) of the given type. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		return listEntitiesOfTypes(entities, EnumSet.of(type));
	}

	/** Returns all entities (including transitive children) of the given types. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns all entities (including transitive children) matching the predicate. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		collect(entities, predicate, result);
		return result;
	}

	/** Adds the matching entities of the tree to the result. */
	private static void collect(Collection<ShallowEntity> entities, Predicate<ShallowEntity> predicate,
			List<ShallowEntity> result) {
		for (ShallowEntity entity : entities) {
			if (predicate.test(entity)) {
				result.add(entity);
			}
			// Children are visited right after their parent and whether or not the parent matched,
			// so the result is in pre-order and still holds matching descendants of non-matching
			// entities.
			collect(entity.getChildren(), predicate, result);
		}
	}

	/** Returns the first entity that was not parsed completely or null. */
	public static ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		// The whole tree is collected even when the first entity is incomplete; index 0 is the
		// first such entity in pre-order.
		List<ShallowEntity> incomplete = selectEntities(entities, entity -> !entity.isCompleted());
		if (incomplete.isEmpty()) {
			return null;
		}
		return incomplete.get(0);
	}

	/** Returns the first entity (pre-order) that starts in the given (one-based) line. */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		// Pre-order means an enclosing entity wins over a child that starts on the same line.
		return listAllEntities(entities).stream().filter(entity -> entity.getStartLine() == line).findFirst();
	}

	/**
	 * Returns the entity following the given one: its next sibling or (if it is the last child) the entity
	 * following its parent. Returns null if there is none (top-level entities have no known siblings).
	 */
	public static ShallowEntity getSubsequentEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		// Top-level entities have no parent, so their following entity cannot be found here.
		if (parent == null) {
			return null;
		}
		List<ShallowEntity> siblings = parent.getChildren();
		int index = siblings.indexOf(entity);
		if (index + 1 < siblings.size()) {
			return siblings.get(index + 1);
		}
		// Climbs ancestors until one has a next sibling; for the last descendant of the last
		// top-level entity this ends in null.
		return getSubsequentEntity(parent);
	}

	/**
	 * Traverses the entities, passing the key of each entity (the path of child indices from the top level) and
	 * the entity to the visitor. The children of an entity are visited only if the visitor returns true.
	 */
	public static void traverseWithKey(List<ShallowEntity> entities, BiPredicate<int[], ShallowEntity> visitor) {
		traverseWithKey(entities, new int[0], visitor);
	}

	/** Traverses the entities whose parent has the given key. */
	private static void traverseWithKey(List<ShallowEntity> entities, int[] parentKey,
			BiPredicate<int[], ShallowEntity> visitor) {
		for (int i = 0; i < entities.size(); ++i) {
			// Each entity gets a new array because the visitor may keep the key. Example: parent
			// key [2, 0] and i = 3 give [2, 0, 3].
			int[] key = new int[parentKey.length + 1];
			System.arraycopy(parentKey, 0, key, 0, parentKey.length);
			key[parentKey.length] = i;
			ShallowEntity entity = entities.get(i);
			// A false result skips only this subtree; the remaining siblings are still visited.
			if (visitor.test(key, entity)) {
				traverseWithKey(entity.getChildren(), key, visitor);
			}
		}
	}

	/** Returns the entity with the given key (see {@link #traverseWithKey}) or null if there is none. */
	public static ShallowEntity getEntityFromListWithKey(List<ShallowEntity> entities, int[] key) {
		ShallowEntity entity = null;
		List<ShallowEntity> current = entities;
		for (int index : key) {
			// An out-of-range index ends the lookup with null. An empty key also gives null,
			// because the loop never runs.
			if (current == null || index < 0 || index >= current.size()) {
				return null;
			}
			entity = current.get(index);
			current = entity.getChildren();
		}
		return entity;
	}
}
