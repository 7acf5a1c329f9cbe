package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains {@link ExternalAnalysisResult} instances representing the external
 * analysis results for a whole project, keyed by partition and element path.
 */
@AIndex(name = ExternalAnalysisResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class ExternalAnalysisResultIndex extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "external-analysis-results";

	/**
	 * Separator character used to separate partition and path parts of the storage
	 * keys.
	 */
	public static final String PARTITION_SEPARATOR = "##";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the list of results for the given partition and element paths.
	 */
	public List<ExternalAnalysisResult> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		List<String> keys = new ArrayList<String>();
		for (String path : paths) {
			keys.add(makePathKey(partition, path));
		}
		// The values are expected to come back in key order. A missing path would yield a null
		// entry.
		List<byte[]> values = store.getWithStrings(keys);
		List<ExternalAnalysisResult> result = new ArrayList<ExternalAnalysisResult>();
		for (byte[] value : values) {
			result.add((ExternalAnalysisResult) StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Sets the analysis result values. */
	public void setAnalysisResults(String partition,
			PairList<String, ExternalAnalysisResult> pathToResultValues) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<String, byte[]>();
		// Serialize the values
		for (int i = 0; i < pathToResultValues.size(); i++) {
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
			StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}
		store.putWithStrings(keysValues);
	}

	/** Returns all element paths. */
	public List<String> getAllElementPaths(final String partition) throws StorageException {
		final List<String> paths = new ArrayList<String>();
		// The prefix ends with the separator, so a scan for partition "a" does not also match
		// partition "ab".
		final String prefix = makePathKey(partition, "");
		store.scanKeys(StringUtils.stringToBytes(prefix), new IKeyValueCallback() {

			@Override
			public void callback(byte[] key, byte[] value) {
				// Strips "partition##" and leaves only the element path.
				paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
			}
		});
		return paths;
	}

	/** Removes the given element paths. */
	public void removeElementResults(String partition, List<String> pathsToDelete)
			throws StorageException {
		List<String> keys = new ArrayList<String>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}

		store.removeWithStrings(keys);
	}

	/**
	 * Creates the key for the given element path and partition name.
	 * 
	 * @see #PARTITION_SEPARATOR
	 */
	public static final String makePathKey(String partition, String path) {
		return partition + PARTITION_SEPARATOR + path;
	}

	/**
	 * Splits a path key created with {@link #makePathKey(String, String)} into the
	 * <partition, path> tuple.
	 */
	public static final Pair<String, String> splitKey(String key) {
		// The separator is used as a regex; "##" has no special meaning there. A path that itself
		// contains "##" gives more than two parts and fails the assertion.
		String[] components = key.split(PARTITION_SEPARATOR);
		CCSMAssert.isTrue(components.length == 2, "unknown key format: " + key);

		return new Pair<String, String>(components[0], components[1]);
	}
}
