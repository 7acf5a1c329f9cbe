package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * View of a branched store as of a commit that is written: reads see the commit's own entries and those of its
 * parent's delta chain; writes go into the commit. The commit info is created with the first write.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** The parent commit name or null for a root commit. */
	private final byte[] parentCommitName;

	/** Whether the commit info is known to exist. */
	private boolean commitCreated = false;

	/** Constructor. */
	public BranchCommitInsertingStore(IStore rawStore, byte[] commitName, byte[] parentCommitName) {
		super(rawStore, commitName);
		this.parentCommitName = parentCommitName;
	}

	/** If the commit does not exist yet, its chain continues with the parent's. */
	@Override
	protected synchronized List<byte[]> getDeltaChain() throws StorageException {
		if (BranchedStoreUtils.commitExists(commitName, rawStore)) {
			return super.getDeltaChain();
		}
		List<byte[]> chain = new ArrayList<>();
		chain.add(commitName);
		if (parentCommitName != null) {
			chain.add(parentCommitName);
			addDeltaPredecessors(parentCommitName, chain);
		}
		return chain;
	}

	/** Creates the commit info if it does not exist. */
	private synchronized void ensureCommitCreated() throws StorageException {
		if (commitCreated || BranchedStoreUtils.commitExists(commitName, rawStore)) {
			commitCreated = true;
			return;
		}
		BranchCommitInfo info;
		if (parentCommitName == null) {
			info = new BranchCommitInfo(commitName, null, null, 0, BranchCommitInfo.EStatus.SNAPSHOT);
		} else {
			BranchCommitInfo parent = BranchedStoreUtils.readCommit(parentCommitName, rawStore);
			int depth = 1;
			if (parent != null) {
				depth = parent.getDepth() + 1;
			}
			info = new BranchCommitInfo(commitName, parentCommitName, parentCommitName, depth,
					BranchCommitInfo.EStatus.DELTA);
		}
		rawStore.put(BranchedStoreUtils.commitKey(commitName), StorageUtils.serialize(info));
		commitCreated = true;
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		ensureCommitCreated();
		rawStore.put(commitEntryKey(commitName, key), dataValue(value));
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		ensureCommitCreated();
		PairList<byte[], byte[]> rawEntries = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			rawEntries.add(commitEntryKey(commitName, keysValues.getFirst(i)), dataValue(keysValues.getSecond(i)));
		}
		rawStore.put(rawEntries);
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemove(byte[] key) throws StorageException {
		doBatchRemove(List.of(key));
	}

	/** Removals are written as tomb stones, so that inherited values are hidden. */
	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		ensureCommitCreated();
		PairList<byte[], byte[]> rawEntries = new PairList<>(keys.size());
		for (byte[] key : keys) {
			rawEntries.add(commitEntryKey(commitName, key), TOMB_STONE);
		}
		rawStore.put(rawEntries);
	}
}
