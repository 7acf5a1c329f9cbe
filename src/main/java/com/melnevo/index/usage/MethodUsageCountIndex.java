package com.melnevo.index.usage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index mapping from a method's signature hash to its usage count.
 */
@AIndex(name = MethodUsageCountIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.BRANCHED })
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** The unique name of this index. */
	public static final String INDEX_NAME = "method-usage-count";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/** Adds a usage count delta to the given signature-hash's current usage count */
	public void addUsageCountDelta(String signatureHash, long usageCountDelta) throws StorageException {
		// Long::sum merges the delta with any stored count, so an absent key starts from the delta
		// and a negative delta lowers the count.
		setOrMergeValue(signatureHash, usageCountDelta, Long::sum);
	}

	/**
	 * Moves over the stored entries from any moved signature-hash to its new key.
	 */
	public void applyMethodMoves(PairList<String, String> oldSignatureHashToNewSignatureHash) throws StorageException {
		List<String> oldKeys = oldSignatureHashToNewSignatureHash.extractFirstList();
		// getValues returns one entry per key in the same order, with null for keys that have no
		// stored value, so index i pairs oldValues with the i-th move.
		List<Long> oldValues = getValues(oldKeys);

		List<String> keysToRemove = new ArrayList<>();
		PairList<String, Long> keysToAdd = new PairList<>();
		for (int i = 0; i < oldSignatureHashToNewSignatureHash.size(); i++) {
			Long oldValue = oldValues.get(i);
			if (oldValue == null) {
				// old keys without a stored value are skipped
				continue;
			}
			keysToRemove.add(oldSignatureHashToNewSignatureHash.getFirst(i));
			keysToAdd.add(oldSignatureHashToNewSignatureHash.getSecond(i), oldValue);
		}

		// All removals happen before any writes, so a move whose new key equals another move's old
		// key keeps its moved value instead of having it deleted.
		removeValues(keysToRemove);
		// A new key is overwritten rather than merged, so any count already stored under it is
		// replaced.
		setValues(keysToAdd);
	}
}
