package com.melnevo.index.testgap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/** Updates the regions in the test info index when method changes in the source code have been detected. */
@ASolmeRioProcessor(description = "Updates the regions in the test-related indexes when methods in the source code have changed.")
public class TestInfoRegionUpdater extends TestInfoProcessorBase {

	/** {@inheritDoc} */
	@Override
	public MethodInfoIndex process() throws SolmeRioException {
		// Without any partition in a parent index there are no timestamps to carry over or remove,
		// so the whole update is skipped.
		if (anyPartitionExists()) {
			adjustTestInfosForChangedFiles();
			removeTestInfosForDeletedFiles();
		}

		// Returns the method info index unchanged, so later processors can depend on this one
		// having run.
		return getMethodInfoIndex();
	}

	/** Checks that there is at least one partition in any of the previous indexes. */
	private boolean anyPartitionExists() throws StorageException {
		for (TestInfoIndex oldTestInfoIndex : getOldTestInfoIndexes()) {
			if (!oldTestInfoIndex.getPartitions().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each changed file, reads the timestamps of the methods from the previous {@link TestInfoIndex}es, removes
	 * the old entries of the file from the new index and writes the maximum timestamp per partition for each method
	 * back to the new index.
	 */
	private void adjustTestInfosForChangedFiles() throws StorageException {
		List<String> changedFiles = getMethodInfoDelta().getAddedOrChangedKeysAsStrings();
		if (changedFiles.isEmpty()) {
			return;
		}
		List<AssociatedMethodInfo> addedOrChangedMethodInfos = getMethodInfoIndex().getMethodInfosForExactPaths(changedFiles);
		Map<AssociatedMethodInfo, Map<String, Long>> predecessorTimestamps = getPredecessorTimestamps(addedOrChangedMethodInfos);
		// Old entries are removed only after the predecessor timestamps have been read, and before
		// the new ones are written, so entries under stale regions do not survive. Methods with no
		// timestamps in any parent get no entry.
		getNewTestInfoIndex().removeByUniformPath(changedFiles);
		for (Map.Entry<AssociatedMethodInfo, Map<String, Long>> methodWithPartitionAndTime : predecessorTimestamps.entrySet()) {
			AssociatedMethodInfo methodInfo = methodWithPartitionAndTime.getKey();
			Map<String, Long> maxTimestampByPartitions = methodWithPartitionAndTime.getValue();
			for (Map.Entry<String, Long> maxTimestampByPartition : maxTimestampByPartitions.entrySet()) {
				getNewTestInfoIndex().setTimestamp(maxTimestampByPartition.getKey(), methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(),
						maxTimestampByPartition.getValue());
			}
		}
	}

	/**
	 * Returns, for each of the given methods, the maximum timestamp per partition found in the previous
	 * {@link TestInfoIndex}es.
	 */
	private Map<AssociatedMethodInfo, Map<String, Long>> getPredecessorTimestamps(List<AssociatedMethodInfo> methodInfos)
			throws StorageException {
		Map<AssociatedMethodInfo, Map<String, Long>> timestamps = new HashMap<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			List<String> keyToReadTimestampFrom = getKeyToReadTimestampFrom(methodInfo);
			for (int i = 0; i < getOldTestInfoIndexes().length; i++) {
				// Reads the i-th key against the i-th parent index, which assumes the key list is
				// as long as the parent array. A single key is read against every parent.
				String keyForParent = keyToReadTimestampFrom.size() == 1 ? keyToReadTimestampFrom.get(0) : keyToReadTimestampFrom.get(i);
				List<AssociatedMethodTimestamp> timestampContainers = getOldTestInfoIndexes()[i].getTimestampsForMethodKey(keyForParent);
				for (AssociatedMethodTimestamp timestampContainer : timestampContainers) {
					// The map entry for a method is created only when a timestamp is found, so
					// methods that were never tested stay out of the result.
					timestamps.computeIfAbsent(methodInfo, m -> new HashMap<>());
					String partition = timestampContainer.getPartition();
					Long timestampForPartition = timestamps.get(methodInfo).get(partition);
					// Keeps the newest timestamp per partition across parents and predecessors;
					// for example, 100 and 250 give 250.
					if (timestampForPartition != null && timestampForPartition >= timestampContainer.getTimestamp()) {
						continue;
					}
					timestamps.get(methodInfo).put(partition, timestampContainer.getTimestamp());
				}
			}
		}

		return timestamps;
	}

	/**
	 * Returns the keys used to read the old timestamps from the {@link TestInfoIndex}. If the method info was last
	 * updated in the current commit and has predecessors, the predecessor keys are used, otherwise the method's own key.
	 */
	private List<String> getKeyToReadTimestampFrom(AssociatedMethodInfo methodInfo) {
		// A method changed in this commit that has predecessors inherits their test timestamps.
		// Otherwise it keeps the timestamps stored under its own key.
		if (methodInfo.getLastInfoUpdateCommit().equals(commit) && !methodInfo.getPredecessorKeys().isEmpty()) {
			return methodInfo.getPredecessorKeys();
		} else {
			return Collections.singletonList(methodInfo.getKey());
		}
	}

	/** Deletes all content of deleted files from the {@link TestInfoIndex} */
	private void removeTestInfosForDeletedFiles() throws StorageException {
		List<String> deletedUniformPaths = getMethodInfoDelta().getDeletedKeysAsStrings();
		if (deletedUniformPaths.isEmpty()) {
			return;
		}
		getNewTestInfoIndex().removeByUniformPath(deletedUniformPaths);
	}
}
