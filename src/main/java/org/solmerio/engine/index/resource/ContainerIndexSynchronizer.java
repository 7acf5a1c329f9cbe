package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the container index in sync with the files of the content index: files are listed in their parent container
 * with the digest of their content, containers in their parent with the deepest path below them reachable through
 * containers with a single child. Emptied containers are removed.
 */
@ASolmeRioProcessor(description = "Updates the container (directory) index from the changes of the content index.")
public class ContainerIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The container index to update. */
	@ASolmeRioFieldParameter(parameter = "dir", attribute = "rw-index", description = "The container index.")
	public ContainerIndex containerIndex;

	/** The containers read or changed so far (null values for containers that do not exist). */
	private final Map<String, ContainerInfo> containers = new HashMap<>();

	/** Paths of the containers whose children changed. */
	private final Set<String> changedContainers = new TreeSet<>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {
		// Must run first: updateContainerEntries works only on the containers cached and marked by
		// collectChanges.
		collectChanges();
		updateContainerEntries();
		return null;
	}

	/** Adds the changed files to (and removes the deleted ones from) their containers. */
	protected void collectChanges() throws StorageException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> infos = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			// A changed key with no stored value is skipped, not removed.
			if (infos.get(i) != null) {
				// A null text is hashed like the empty string.
				String text = StringUtils.defaultIfNull(infos.get(i).getText(), StringUtils.EMPTY_STRING);
				addChild(changedPaths.get(i), ContainerInfo.calculateContentDigest(text), false);
			}
		}
		// Deletions are applied after additions.
		for (String deletedPath : contentDelta.getDeletedKeysAsStrings()) {
			removeChild(deletedPath);
		}
	}

	/** Returns whether the container is listed in its parent container (true for all but the root). */
	protected boolean isLinkedToParent(String containerPath) {
		// The root ("") has no parent to be listed in.
		return !containerPath.isEmpty();
	}

	/** Returns the container (null if it does not exist). */
	private ContainerInfo getContainer(String path) throws StorageException {
		// containsKey rather than get, so a missing container is cached as null and not read
		// again.
		if (!containers.containsKey(path)) {
			containers.put(path, containerIndex.getValue(path));
		}
		return containers.get(path);
	}

	/** Adds (or updates) a child of the parent container, creating the ancestors as needed. */
	protected void addChild(String childPath, String hash, boolean isContainer) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(childPath);
		ContainerInfo parent = getContainer(parentPath);
		if (parent == null) {
			// Registered before the recursion so the ancestors are created top-down only once. The
			// empty hash is replaced by the deepest path in updateContainerEntries.
			parent = new ContainerInfo(parentPath);
			containers.put(parentPath, parent);
			if (isLinkedToParent(parentPath)) {
				addChild(parentPath, StringUtils.EMPTY_STRING, true);
			}
		}
		if (isContainer) {
			// Only new container entries are inserted; an existing entry keeps its hash instead of
			// getting the empty one.
			if (parent.getHash(childPath) == null) {
				parent.insertOrUpdateChildContainer(childPath, hash);
			}
		} else {
			parent.insertOrUpdateChildElementWithHash(childPath, hash);
		}
		changedContainers.add(parentPath);
	}

	/** Removes a child from its parent container (and emptied containers from theirs). */
	protected void removeChild(String childPath) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(childPath);
		ContainerInfo parent = getContainer(parentPath);
		if (parent == null) {
			return;
		}
		parent.deleteChild(childPath);
		changedContainers.add(parentPath);
		// The emptied parent stays in changedContainers. updateContainerEntries then lists it for
		// removal. The root is never removed.
		if (parent.isEmpty() && isLinkedToParent(parentPath)) {
			removeChild(parentPath);
		}
	}

	/**
	 * Recomputes the deepest paths of the changed containers (deepest first, so children are done before their
	 * parents) and writes all changes to the index.
	 */
	private void updateContainerEntries() throws StorageException {
		// Deepest first, then by name. For example, "a/b" (depth 2) comes before "a" (1), which
		// comes before "" (0). A queued parent thus comes after all its children, and the set
		// holds it once.
		TreeSet<String> pending = new TreeSet<>(
				Comparator.comparingInt(ContainerIndexSynchronizer::depth).reversed().thenComparing(Comparator.naturalOrder()));
		pending.addAll(changedContainers);
		PairList<String, ContainerInfo> updated = new PairList<>();
		List<String> removed = new ArrayList<>();
		while (!pending.isEmpty()) {
			String path = pending.pollFirst();
			ContainerInfo container = containers.get(path);
			// Emptied non-root containers are removed, not written. removeChild already deleted
			// their entry and marked their parent.
			if (container.isEmpty() && isLinkedToParent(path)) {
				removed.add(path);
				continue;
			}
			String deepest = StringUtils.EMPTY_STRING;
			// For example, "a" has only the child container "a/b", whose hash is the prefix plus
			// "c". Then deepest is "b/c". With a file child or several children, deepest stays "".
			if (container.size() == 1) {
				String child = container.getChildren().iterator().next();
				if (container.childIsAContainer(child)) {
					// A child container's hash holds the prefix plus the child's deepest path.
					String childDeepest = StringUtils.stripPrefix(container.getHash(child),
							ContainerInfo.CONTAINER_HASH_PREFIX);
					deepest = UniformPathUtils.concatenate(UniformPathUtils.getElementName(child), childDeepest);
				}
			}
			container.setDeepestRelativePathWithMoreThanOneChild(deepest);
			updated.add(path, container);
			if (isLinkedToParent(path)) {
				String parentPath = UniformPathUtils.getParentPath(path);
				// The parent's entry gets the new deepest path. The parent is queued so its own
				// deepest path is recomputed.
				getContainer(parentPath).insertOrUpdateChildContainer(path, deepest);
				pending.add(parentPath);
			}
		}
		// All writes happen here, after every container was computed: updates first, then
		// removals.
		containerIndex.setValues(updated);
		containerIndex.removeValues(removed);
	}

	/** Returns the depth of the path (0 for the root). */
	private static int depth(String path) {
		// The root is special-cased as depth 0. Other paths count their segments, so "a/b" gives
		// 2.
		if (path.isEmpty()) {
			return 0;
		}
		return UniformPathUtils.splitPath(path).length;
	}
}
