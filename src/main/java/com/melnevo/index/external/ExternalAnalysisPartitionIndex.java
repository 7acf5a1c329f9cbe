package com.melnevo.index.external;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The list of partitions for which external analysis results can be uploaded.
 * <p>
 * This class is thread-safe.
 */
@AIndex(name = ExternalAnalysisPartitionIndex.NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisPartitionIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String NAME = "external-analysis-partitions";

	/** The key for the list of partitions. */
	private static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/** Acquires the list of partitions for this project. */
	@SuppressWarnings("unchecked")
	public List<String> getPartitions() throws StorageException {
		// A missing key deserializes to null and is reported as an empty list, so a fresh project
		// has no partitions.
		List<String> partitions = (List<String>) StorageUtils.deserialize(
				store.getWithString(PARTITION_LIST_KEY));
		if (partitions == null) {
			return Collections.EMPTY_LIST;
		}
		return partitions;
	}

	/**
	 * Adds a partition to the list of partitions.
	 */
	public void addPartition(String name) throws StorageException {
		// The lock is a static string constant, so it serializes additions across all instances in
		// this JVM, but not across processes. Without it, two concurrent read-modify-write calls
		// could lose a partition.
		synchronized (PARTITION_LIST_KEY) {
			// The set drops duplicates, and sorting before the write keeps the stored list in a
			// stable order.
			Set<String> partitions = new HashSet<String>(getPartitions());
			partitions.add(name);

			store.putWithString(PARTITION_LIST_KEY,
					StorageUtils.serialize((Serializable) CollectionUtils.sort(partitions)));
		}
	}

	/** Validates the given partition name. Throws an exception if invalid. */
	public static void validatePartitionName(String name) throws StorageException {
		// A name containing the key separator would make splitKey see more than two parts. For
		// example, "a##b" plus path "p" gives the key "a##b##p".
		if (name.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		if (name.contains(ExternalAnalysisResultIndex.PARTITION_SEPARATOR)) {
			throw new StorageException(
					"Partition name may not contain '" + ExternalAnalysisResultIndex.PARTITION_SEPARATOR + "'.");
		}
	}
}
