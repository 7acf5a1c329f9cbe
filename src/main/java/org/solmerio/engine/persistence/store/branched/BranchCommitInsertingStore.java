package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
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
		// While the commit is missing, the chain is rebuilt on every call and not cached; it runs
		// through the parent and the parent's predecessors.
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

	/**
	 * Creates the commit if it does not exist. The depth of a commit is its distance to the root along the parents;
	 * its delta predecessor is the ancestor whose depth is the commit's depth with the lowest set bit cleared (the
	 * parent for odd depths, the root for powers of two). So every delta chain has at most log2(depth) + 1 commits.
	 * The changes between the predecessor and the parent are copied into the new commit, so that it holds all changes
	 * since its predecessor.
	 */
	private synchronized void ensureCommitCreated() throws StorageException {
		// The flag saves the existence read on later writes.
		if (commitCreated || BranchedStoreUtils.commitExists(commitName, rawStore)) {
			commitCreated = true;
			return;
		}
		BranchCommitInfo parent = null;
		if (parentCommitName != null) {
			parent = BranchedStoreUtils.readCommit(parentCommitName, rawStore);
		}
		BranchCommitInfo info;
		if (parent == null) {
			info = new BranchCommitInfo(commitName, parentCommitName, null, 0, BranchCommitInfo.EStatus.SNAPSHOT);
		} else {
			// Example: depth 6 (binary 110) gives predecessor depth 4, depth 7 gives 6, and depth
			// 8 gives 0. The chain of a depth 7 commit is 7, 6, 4, 0.
			int depth = parent.getDepth() + 1;
			byte[] predecessor = copyChangesSince(depth & (depth - 1));
			info = new BranchCommitInfo(commitName, parentCommitName, predecessor, depth,
					BranchCommitInfo.EStatus.DELTA);
		}
		// The info is written after the copies, so commitExists stays false until all of them are
		// in place.
		rawStore.put(BranchedStoreUtils.commitKey(commitName), StorageUtils.serialize(info));
		commitCreated = true;
	}

	/**
	 * Copies the changes of the parent's delta chain down to (excluding) the commit of the given depth into this
	 * commit, with the values seen by the parent. Returns the name of the commit of that depth.
	 */
	private byte[] copyChangesSince(int predecessorDepth) throws StorageException {
		BranchCommitReadingStore parentView = new BranchCommitReadingStore(rawStore, parentCommitName);
		// Uses the byte comparator because byte[] equality is identity; a key changed in several
		// commits is copied once.
		Set<byte[]> changedKeys = new TreeSet<>(ByteArrayComparator.INSTANCE);
		BranchCommitInfo current = BranchedStoreUtils.readCommit(parentCommitName, rawStore);
		// For odd depths the parent is the predecessor, so nothing is scanned and nothing is
		// copied.
		while (current.getDepth() > predecessorDepth) {
			byte[] name = current.getCommitName();
			rawStore.scanKeys(name, (rawKey, value) -> changedKeys.add(Arrays.copyOfRange(rawKey, name.length,
					rawKey.length)));
			current = BranchedStoreUtils.readCommit(current.getDeltaPredecessorCommitName(), rawStore);
		}
		PairList<byte[], byte[]> copies = new PairList<>(changedKeys.size());
		for (byte[] key : changedKeys) {
			// Raw values are copied with tomb stones included, so removals made since the
			// predecessor stay hidden.
			copies.add(commitEntryKey(commitName, key), parentView.getRawValue(key));
		}
		rawStore.put(copies);
		return current.getCommitName();
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		// Must run before the write, since copying the parent's changes would otherwise overwrite
		// this entry.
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
