package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.utils.ResourceUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.TokenElementChurnWithOriginInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resource for churn of token element based within a time range.
 */
@ASolmeRioService(id = "element-churn/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides a token element churn (i.e. the list of changed elements) for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<TokenElementChurnInfo>", description = "Returns a list of token element churn infos.")
public class TokenElementChurnService extends TimeRangeResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Both snapshots are read over the same path, which may be a single file or a directory
		// subtree.
		Map<String, String> startPathToHash = getUniformPathToHashMapping(uniformPath, start);
		Map<String, String> endPathToHash = getUniformPathToHashMapping(uniformPath, end);

		// Added files
		Set<String> startPaths = startPathToHash.keySet();
		Set<String> endPaths = endPathToHash.keySet();
		Set<String> addedPaths = new HashSet<>(endPaths);
		// Paths only present at the end count as added and paths only present at the start as
		// removed; moves and copies are split out of these next.
		addedPaths.removeAll(startPaths);
		Set<String> removedPaths = new HashSet<>(startPaths);
		removedPaths.removeAll(endPaths);

		PairList<String, ElementHistoryEntry> movedAndCopiedPathsWithElementHistory = getMovesAndCopies(start, end,
				startPaths, addedPaths, removedPaths);
		// Moved or copied paths are reported once as origin changes, so they are dropped from the
		// plain additions.
		addedPaths.removeAll(movedAndCopiedPathsWithElementHistory.extractFirstList());

		ArrayList<TokenElementChurnInfo> result = new ArrayList<>();
		addPaths(result, addedPaths, ERepositoryChangeType.ADD);
		addPaths(result, removedPaths, ERepositoryChangeType.DELETE);
		addPaths(result, movedAndCopiedPathsWithElementHistory);

		// Changed files
		Set<String> commonPaths = new HashSet<>(startPaths);
		commonPaths.retainAll(endPaths);
		for (String path : commonPaths) {
			String startHash = startPathToHash.get(path);
			String endHash = endPathToHash.get(path);
			// A differing content hash on a path present in both snapshots is reported as an edit;
			// equal hashes mean no churn.
			if (!startHash.equals(endHash)) {
				result.add(new TokenElementChurnInfo(path, ERepositoryChangeType.EDIT));
			}
		}

		// Sorting makes the output order independent of hash set iteration.
		Collections.sort(result);
		return result;
	}

	/**
	 * Helper method that takes a list of paths and ERepositoryChangeType and adds
	 * the information to the provided TokenElementChurnInfo.
	 */
	private static void addPaths(Collection<TokenElementChurnInfo> churnInfos, Collection<String> paths,
			ERepositoryChangeType changeType) {
		for (String path : paths) {
			churnInfos.add(new TokenElementChurnInfo(path, changeType));
		}
	}

	/**
	 * Helper method that takes a pair list of paths and the corresponding History
	 * entry and adds the information to the provided TokenElementChurnInfo.
	 */
	private static void addPaths(Collection<TokenElementChurnInfo> churnInfos,
			PairList<String, ElementHistoryEntry> paths) {
		for (int i = 0; i < paths.size(); ++i) {
			ElementHistoryEntry entry = paths.getSecond(i);
			churnInfos.add(new TokenElementChurnWithOriginInfo(paths.getFirst(i), ERepositoryChangeType.ORIGIN_CHANGE,
					entry.getOriginPath(), entry.getOriginCommit()));
		}
	}

	/**
	 * Takes the given information and checks whether added elements have ORIGIN
	 * information, i.e. were copied or moved from some source path in the given
	 * time range. Returns a pair list mapping the new paths to ElementHistoryEntry
	 * objects created in the range.
	 */
	protected PairList<String, ElementHistoryEntry> getMovesAndCopies(CommitDescriptor start, CommitDescriptor end,
			Set<String> startPaths, Set<String> addedPaths, Set<String> removedPaths) throws StorageException {

		PairList<String, ElementHistoryEntry> movedAndCopiedPathsWithElementHistory = new PairList<>();
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);

		// Only first-parent commits between start and end are walked, so history from merged side
		// branches is not searched for origins.
		List<CommitDescriptor> commits = commitIndex.getCommitHistoryWithFirstParentCommits(end, start.getTimestamp());

		HashMap<String, ElementHistoryEntry> pathToFirstHistoryEntry = buildAddedPathToFirstEntryMapping(addedPaths,
				commits);

		for (Map.Entry<String, ElementHistoryEntry> entry : pathToFirstHistoryEntry.entrySet()) {
			ElementHistoryEntry historyEntry = entry.getValue();
			if (historyEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
				String originPath = historyEntry.getOriginPath();
				// A removed origin means the file was moved, so the origin is taken out of the
				// removed set and not also reported as a delete.
				if (removedPaths.contains(originPath)) {
					removedPaths.remove(originPath);
					movedAndCopiedPathsWithElementHistory.add(entry.getKey(), historyEntry);
				} else if (startPaths.contains(originPath)) {
					movedAndCopiedPathsWithElementHistory.add(entry.getKey(), historyEntry);
				}
			}
		}
		return movedAndCopiedPathsWithElementHistory;
	}

	/**
	 * Since the element history will have a new copy entry for every commit, we
	 * need to iterate through the tree and find the first time a new file was
	 * added.
	 */
	private HashMap<String, ElementHistoryEntry> buildAddedPathToFirstEntryMapping(Set<String> addedPaths,
			List<CommitDescriptor> commits) throws StorageException {
		HashMap<String, ElementHistoryEntry> pathToFirstHistoryEntry = new HashMap<>();
		// This list shrinks as entries are found, so later commits only look up paths that still
		// lack an entry.
		ArrayList<String> addedPathsList = new ArrayList<>(addedPaths);
		for (CommitDescriptor commitDescriptor : commits) {
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, HistoryAccessOption
					.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()));
			List<ElementHistoryEntry> values = historyIndex.getValues(addedPathsList);
			// iterate over a copy, as found paths are removed from the list
			ArrayList<String> addedPathsCopy = new ArrayList<>(addedPathsList);
			for (int i = 0; i < addedPathsCopy.size(); ++i) {
				String path = addedPathsCopy.get(i);
				// The values are read positionally, which relies on getValues returning one slot
				// per requested path in request order, with null where no entry exists.
				ElementHistoryEntry historyEntry = values.get(i);
				if (historyEntry != null) {
					// Each path is put once and then removed from the lookup list, so the first
					// commit in the walk order that has an entry wins.
					pathToFirstHistoryEntry.put(path, historyEntry);
					addedPathsList.remove(path);
				}
			}
		}
		return pathToFirstHistoryEntry;
	}

	/**
	 * Returns a map that associates uniform paths with the respective hashes in the
	 * container index (for a specific commit) for either a directory or a file.
	 */
	Map<String, String> getUniformPathToHashMapping(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// For a single file, the hash comes from its parent container entry, and the map holds
		// just that one path.
		if (ResourceUtils.isFile(containerIndex, uniformPath)) {
			Map<String, String> pathToHash = new HashMap<>();
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			ContainerInfo container = containerIndex.getValue(parentPath);
			pathToHash.put(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath),
					getHash(uniformPath, container, containerIndex));
			return pathToHash;
		}
		return getUniformPathToHashMappingForDirectory(uniformPath, containerIndex);
	}

	/**
	 * Returns the hash for a child of a container resolving any redirects in the
	 * container index.
	 */
	private static String getHash(String childUniformPath, ContainerInfo container, ContainerIndex containerIndex)
			throws StorageException {
		String hash = container.getHash(childUniformPath);
		// A redirect hash points to another path whose own hash is used; only one level is
		// followed.
		if (hash.startsWith("redirect:")) {
			String uniformPath = StringUtils.stripPrefix(hash, "redirect:");
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			return containerIndex.getValue(parentPath).getHash(uniformPath);
		}
		return hash;
	}

	/**
	 * Returns a map that associates uniform paths with the respective hashes in the
	 * container index for files within directory.
	 */
	private static Map<String, String> getUniformPathToHashMappingForDirectory(String uniformPath,
			ContainerIndex containerIndex) throws StorageException {
		Map<String, String> pathToHash = new HashMap<>();
		PairList<String, ContainerInfo> containerEntries = containerIndex.getEntriesStartingWith(uniformPath);
		for (int i = 0; i < containerEntries.size(); ++i) {
			String containerPath = containerEntries.getFirst(i);
			if (!uniformPath.isEmpty() && !uniformPath.endsWith("/") && !containerPath.equals(uniformPath)
					&& !containerPath.startsWith(uniformPath + "/")) {
				continue;
			}
			ContainerInfo container = containerEntries.getSecond(i);
			for (String child : container.getChildren()) {
				// Nested containers are skipped because getEntriesStartingWith already returns
				// them as separate entries.
				if (!container.childIsAContainer(child) && !shouldBeIgnored(uniformPath, child)) {
					pathToHash.put(ArchitectureMetricsUtils.removeArchitecturePathPrefix(child),
							getHash(child, container, containerIndex));
				}
			}
		}
		return pathToHash;
	}

	/**
	 * Should artifacts from architecture directory be ignored? Paths in
	 * architecture directory should be included if full paths are queried
	 */
	private static boolean shouldBeIgnored(String uniformPath, String child) {
		// Architecture artifacts appear only when the queried path itself lies below the
		// architecture directory.
		return !uniformPath.startsWith("-architectures-") && child.startsWith("-architectures-");
	}
}
