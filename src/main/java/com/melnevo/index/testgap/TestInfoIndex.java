package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores the last execution timestamp of all tested methods in the codebase.
 */
@AIndex(name = TestInfoIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestInfoIndex extends PartitionedMethodTimestampIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "tga-test-info";

	/** Constructor. */
	public TestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link AssociatedMethodTimestamp} for the given partitions and the exact given path. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath) throws StorageException {
		// Each key ends with the separator after the path, so the prefix lookup matches only this
		// exact path and not other paths that merely start with it (for example "a/B.java" would
		// not match "a/B.java2").
		List<String> keys = partitions.stream().map(partition -> partition + "#!#" + uniformPath + "#!#").collect(Collectors.toList());
		return getAssociatedTimestamps(getEntriesStartingWith(keys));
	}

	/** Returns the {@link AssociatedMethodTimestamp} for the given partitions and the exact given paths. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPaths(List<String> partitions, List<String> uniformPaths) throws StorageException {
		// Builds one key per combination of partition and path, so two partitions and three paths
		// give six prefix keys.
		List<String> keys = partitions.stream().flatMap(partition -> uniformPaths.stream().map(path -> partition + "#!#" + path + "#!#"))
				.collect(Collectors.toList());
		return getAssociatedTimestamps(getEntriesStartingWith(keys));
	}

	/** Returns the {@link AssociatedMethodTimestamp} for the given partitions and the path prefix. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathPrefix(List<String> partitions,
			String uniformPath) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			// No trailing separator here, so every path beginning with the given prefix in that
			// partition matches, including deeper directories.
			keys.add(partition + "#!#" + uniformPath);
		}
		return getAssociatedTimestamps(getEntriesStartingWith(keys));
	}

	/**
	 * Returns the {@link AssociatedMethodTimestamp} for the given partitions and the specified paths and the
	 * associated regions.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			// Produces one key per partition for every path and region pair, so the key count is
			// partitions times pairs.
			uniformPathsAndRegions.forEach((uniformPath, region) -> keys.add(
					makeKeyFromPartitionPathAndRegion(partition, uniformPath, region)));
		}
		return getAssociatedTimestamps(getEntriesStartingWith(keys));
	}

}
