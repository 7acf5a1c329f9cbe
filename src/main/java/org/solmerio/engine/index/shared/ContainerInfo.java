package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Container is a directory node with multiple or no children. Note that a
 * container's children can either be elements in the traditional sense and/or
 * other containers themselves.
 */
public class ContainerInfo implements Serializable {

	/** Prefix used to distinguish child containers from other elements. */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/** Generated serial version id. */
	private static final long serialVersionUID = 1L;

	/**
	 * The uniform path of the root element of this container.
	 */
	private final String uniformPath;

	/**
	 * The deepest node that has more than one child, relative to the
	 * {@link #uniformPath}.
	 */
	private String deepestRelativePathWithMoreThanOneChild;

	/**
	 * Stores the children of this container as a map consisting of
	 * child-uniform-path->child-hash. If the child is a container itself,
	 * prepend with "{@value #CONTAINER_HASH_PREFIX}".
	 */
	private final Map<String, String> children = new HashMap<>();

	/** Constructor. */
	public ContainerInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns all children of this container. */
	public Set<String> getChildren() {
		// Returns the live key set of the map. Removing from it removes children.
		return children.keySet();
	}

	/**
	 * Returns all children of this container which are not containers
	 * themselves.
	 */
	public Set<String> getNonContainerChildren() {
		// Builds a new set, so later changes to the container do not show in it.
		return children.keySet().stream().filter(child -> !childIsAContainer(child)).collect(Collectors.toSet());
	}

	/** Returns the hash of the given child. */
	public String getHash(String uniformPath) {
		// Returns null for an unknown child. For a child container it returns the prefixed marker,
		// not a content hash.
		return children.get(uniformPath);
	}

	/**
	 * Returns true if the given element is a {@link ContainerInfo} itself.
	 */
	public boolean childIsAContainer(String childName) {
		// The child must exist. An unknown name makes get return null, and the call throws
		// NullPointerException.
		return children.get(childName).startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Inserts or updates a child element (or child container) with a given hash. */
	public void insertOrUpdateChildElementWithHash(String uniformPath, String hash) {
		this.children.put(uniformPath, hash);
	}

	/**
	 * Inserts or updates a child container as a child element with the given
	 * relative path.
	 */
	public void insertOrUpdateChildContainer(String uniformPath, String deepestRelativePathWithMoreThanOneChild) {
		// Stores a marker instead of a hash. For example, "src" with relative path "main/java"
		// maps to "container:main/java".
		children.put(uniformPath, CONTAINER_HASH_PREFIX + deepestRelativePathWithMoreThanOneChild);
	}

	/** Deletes the given child (or child container) path). */
	public void deleteChild(String uniformPath) {
		children.remove(uniformPath);
	}

	/** Returns the {@link #deepestRelativePathWithMoreThanOneChild} */
	public String getDeepestRelativePathWithMoreThanOneChild() {
		return deepestRelativePathWithMoreThanOneChild;
	}

	/** Sets the {@link #deepestRelativePathWithMoreThanOneChild} */
	public void setDeepestRelativePathWithMoreThanOneChild(String deepestRelativePathWithMoreThanOneChild) {
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}

	/** Computes a hash value of a given content of a {@link ContainerInfo}. */
	public static String calculateContentDigest(String content) {
		// Line breaks are normalized first, so "a\r\nb" and "a\nb" produce the same digest.
		return Digester
				.createMD5Digest(StringUtils.stringToBytes(StringUtils.replaceLineBreaks(content, "\n")));
	}

	/** Checks if the {@link ContainerInfo} contains any elements. */
	public boolean isEmpty() {
		return this.children.isEmpty();
	}

	/**
	 * Returns the number of children. Only direct children are counted. Child
	 * containers account for 1.
	 */
	public int size() {
		// For example, two files plus one child container give 3.
		return this.children.size();
	}

	/** toString for easy debugging. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath + " (" + deepestRelativePathWithMoreThanOneChild + "):");
		// Children are sorted so the output does not depend on HashMap iteration order.
		for (String child : CollectionUtils.sort(this.children.keySet())) {
			builder.append(" " + child + "->" + children.get(child));
		}

		return builder.toString();
	}
}
