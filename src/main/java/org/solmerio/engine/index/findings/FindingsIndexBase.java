package org.solmerio.engine.index.findings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.findings.FindingsSchemaIndex.FindingsSchema;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of indexes storing the findings of files. Findings are stored per
 * partition (usually one per analysis) and uniform path.
 */
public abstract class FindingsIndexBase extends PartitionedIndexBase {

	/** Orders findings by path, location, type and message, giving a stable order for equal content. */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing((IndexFinding finding) -> finding.getLocation().getUniformPath())
			.thenComparing(IndexFinding::getLocationString).thenComparing(IndexFinding::getTypeId)
			.thenComparing(IndexFinding::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()));

	/** Constructor. */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/** Returns the findings of the paths in the partition (null entries for paths without findings). */
	public List<ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		List<ArrayList<IndexFinding>> result = new ArrayList<>();
		// One value is read per path in a single store call and deserialized in turn.
		for (byte[] value : store.getWithStrings(makeKeys(partition, uniformPaths))) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Returns the findings of all partitions by uniform path. */
	public PairList<String, ArrayList<IndexFinding>> getAllFindings() throws StorageException {
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// A key is the partition, a separator and then the uniform path. Splitting at the
				// first separator only keeps any later separators inside the path. Keys without a
				// separator are skipped.
				String[] parts = KEY_SEPARATOR_PATTERN.split(new String(key, StandardCharsets.UTF_8), 2);
				if (parts.length == 2) {
					result.add(parts[1], StorageUtils.deserialize(value));
				}
			}
		};
		// Scans all partitions. A path that has findings in several partitions appears once per
		// partition.
		store.scan("", callback);
		// Rethrows a StorageException that the callback caught during the scan.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Stores the findings of the paths in the partition, replacing existing
	 * ones. The schema is applied to each finding first.
	 */
	public void setFindings(String partition, PairList<String, ? extends List<? extends IndexFinding>> findings,
			FindingsSchema schema) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < findings.size(); ++i) {
			keysValues.add(makeKey(partition, findings.getFirst(i)),
					StorageUtils.serialize(applySchema(findings.getSecond(i), schema)));
		}
		// Everything is written in one batch, after all findings have been mapped and serialized.
		store.putWithStrings(keysValues);
	}

	/** Stores the findings of a single path in the partition (see {@link #setFindings(String, PairList, FindingsSchema)}). */
	public void setFindings(String partition, String uniformPath, List<? extends IndexFinding> findings,
			FindingsSchema schema) throws StorageException {
		store.putWithString(makeKey(partition, uniformPath), StorageUtils.serialize(applySchema(findings, schema)));
	}

	/** Applies the schema, dropping disabled findings, and sorts the result stably. */
	private static ArrayList<IndexFinding> applySchema(List<? extends IndexFinding> findings, FindingsSchema schema) {
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			// Null means findings of this type are disabled by the schema.
			IndexFinding mapped = schema.apply(finding);
			if (mapped != null) {
				result.add(mapped);
			}
		}
		// Sorting makes the stored value independent of the order in which the analyses reported
		// the findings.
		result.sort(STABLE_INDEX_FINDING_COMPARATOR);
		return result;
	}

	/** Removes the findings of the paths in the partition. */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Removes all findings of the given partitions. */
	public void removeFindings(List<String> partitions) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			// A prefix scan with an empty path matches every key of the partition. The keys are
			// collected first and removed only after all scans, so the store is not changed while
			// it is being scanned.
			store.scan(makeKey(partition, ""), (key, value) -> keys
					.add(new String(key, StandardCharsets.UTF_8)));
		}
		store.removeWithStrings(keys);
	}
}
