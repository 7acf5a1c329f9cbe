package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store line coverage information.
 * <p>
 * Coverage information is stored as {@link LineCoverageInfo}, keyed by partition and uniform path.
 */
@AIndex(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageIndex extends PartitionedIndexBase implements IProjectIndex {

	// The stored key is the partition and the uniform path joined by "#!#", the separator that
	// getCoverageInfosRaw splits on.
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** Get line coverage information for a single file for a given partition. */
	public LineCoverageInfo getCoverageInfo(String partition, String uniformPath) throws StorageException {
		// Returns null when nothing is stored for the key.
		return (LineCoverageInfo) StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/**
	 * Get line coverage information for multiple files quickly. Returns a map from the partition and paths to the
	 * coverage infos of the files that were found. Missing coverage infos will not be contained in the map.
	 */
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfosRaw(List<String> rawKeys) throws StorageException {
		// Unlike getCoverageInfos, which keeps nulls for alignment, missing entries are simply
		// left out here.
		Map<PartitionAndPath, LineCoverageInfo> infos = new HashMap<>();
		List<byte[]> serializedData = store.getWithStrings(rawKeys);
		for (int i = 0; i < rawKeys.size(); i++) {
			// The byte list is read by index and assumed to line up with rawKeys.
			LineCoverageInfo info = (LineCoverageInfo) StorageUtils.deserialize(serializedData.get(i));
			if (info != null) {
				String rawKey = rawKeys.get(i);
				// Splits at the first separator, so a path that itself contains "#!#" keeps it.
				// Example: "p#!#a/b" gives partition "p" and path "a/b".
				int separatorIndex = rawKey.indexOf("#!#");
				CCSMAssert.isTrue(separatorIndex != -1, "Invalid key given");
				String partition = rawKey.substring(0, separatorIndex);
				String uniformPath = rawKey.substring(separatorIndex + "#!#".length());
				infos.put(new PartitionAndPath(partition, uniformPath), info);
			}
		}
		return infos;
	}

	/** Get line coverage information for multiple files for a given partition. */
	public List<LineCoverageInfo> getCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		// The result is index-aligned with uniformPaths and holds null where no info is stored;
		// callers depend on that alignment.
		return deserializeCoverageInfos(store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/**
	 * Takes the values from the key-val pair and deserializes them to a list of lineCoverageInfos. Could take a huge
	 * amount of memory if a lot of files are put in the index.
	 */
	private static List<LineCoverageInfo> deserializeCoverageInfos(List<byte[]> values) throws StorageException {
		List<LineCoverageInfo> coverageInfos = new ArrayList<>();
		for (byte[] value : values) {
			// A missing value is added as null rather than skipped, to keep positions intact.
			coverageInfos.add((LineCoverageInfo) StorageUtils.deserialize(value));
		}
		return coverageInfos;
	}

	/** Get all existing line coverage information for a single file from multiple partitions. */
	public List<LineCoverageInfo> getAllCoverageForFile(List<String> partitions, String uniformPath)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath));
		}
		// The result is aligned with partitions and may contain nulls.
		return deserializeCoverageInfos(store.getWithStrings(keys));
	}

	/**
	 * Set line coverage information for multiple files for the given partition.
	 */
	public void setCoverageInfos(String partition, PairList<String, LineCoverageInfo> uniformPathsAndCoverageInfos)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndCoverageInfos.size(); i++) {
			String key = makeKey(partition, uniformPathsAndCoverageInfos.getFirst(i));
			byte[] value = StorageUtils.serialize(uniformPathsAndCoverageInfos.getSecond(i));
			keysValues.add(key, value);
		}
		// All entries are written in one batch call instead of one put per file.
		store.putWithStrings(keysValues);
	}

	/** Set line coverage information for a single file for a given partition. */
	public void setCoverageInfo(String partition, String uniformPath, LineCoverageInfo coverageInfo)
			throws StorageException {
		store.putWithString(makeKey(partition, uniformPath), StorageUtils.serialize(coverageInfo));
	}

	/** Removes line coverage information for multiple files given by uniform path for the given partition. */
	public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Ordered pair of a partition and a uniform path. */
	public static class PartitionAndPath {

		/**
		 * Value type used as a map key, so equals and hashCode both use exactly these two fields.
		 */
		private final String partition;

		private final String uniformPath;

		/** Constructor. */
		public PartitionAndPath(String partition, String uniformPath) {
			this.partition = partition;
			this.uniformPath = uniformPath;
		}

		/**
		 * @return the partition
		 */
		public String getPartition() {
			return partition;
		}

		/**
		 * @return the uniformPath
		 */
		public String getUniformPath() {
			return uniformPath;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Comparing classes rather than using instanceof keeps equality symmetric if the class
			// is ever subclassed.
			if (getClass() != obj.getClass()) {
				return false;
			}
			PartitionAndPath other = (PartitionAndPath) obj;
			if (!Objects.equals(partition, other.partition)) {
				return false;
			}
			if (!Objects.equals(uniformPath, other.uniformPath)) {
				return false;
			}
			return true;
		}

	}

}
