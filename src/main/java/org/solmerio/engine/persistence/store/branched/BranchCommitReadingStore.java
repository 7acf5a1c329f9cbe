package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Read-only view of a branched store as of one commit. A key's value is taken from the nearest commit of the delta
 * chain (the commit, its delta predecessor, and so on) that has the key; a commit holds all changes since its delta
 * predecessor (see {@link BranchCommitInsertingStore}). In the raw store, an entry is kept under
 * the commit name followed by the key; its value is {@link #DATA_MARKER} followed by the data, or the
 * {@link #TOMB_STONE} for a removal.
 */
public class BranchCommitReadingStore extends PartitionStoreBase {

	/** First byte of a raw value holding data. */
	private static final byte DATA_MARKER = 1;

	/** Raw value of a removed key. */
	protected static final byte[] TOMB_STONE = { 0 };

	/** The raw store. */
	protected final IStore rawStore;

	/** The commit name. */
	protected final byte[] commitName;

	/** The delta chain, starting with the commit itself; computed on first use. */
	private List<byte[]> deltaChain;

	/** Constructor. */
	public BranchCommitReadingStore(IStore rawStore, byte[] commitName) {
		// Takes the raw store's name, so the view reports the same name.
		super(rawStore.getName());
		this.rawStore = rawStore;
		this.commitName = commitName;
	}

	/** Returns the raw key of the key in the commit. */
	public static byte[] commitEntryKey(byte[] commitName, byte[] key) {
		return BranchedStoreUtils.concat(commitName, key);
	}

	/** Returns whether the raw value marks a removal. */
	public static boolean isTombStone(byte[] rawValue) {
		return Arrays.equals(TOMB_STONE, rawValue);
	}

	/** Returns the raw value for data. */
	protected static byte[] dataValue(byte[] data) {
		// Example: data {7, 8} becomes {1, 7, 8}; empty data becomes {1}, which never equals the
		// tomb stone {0}.
		return BranchedStoreUtils.concat(new byte[] { DATA_MARKER }, data);
	}

	/**
	 * Returns the data a raw (non-tomb-stone) value stands for.
	 *
	 * @param rawStore
	 *            the raw store the value was read from.
	 */
	public static byte[] resolveDataReference(byte[] rawValue, IStore rawStore) throws StorageException {
		// Tomb stones and empty values are rejected here; callers check for tomb stones first.
		if (rawValue.length == 0 || rawValue[0] != DATA_MARKER) {
			throw new StorageException("No data value in branched store " + rawStore.getName());
		}
		return Arrays.copyOfRange(rawValue, 1, rawValue.length);
	}

	/** Returns the delta chain starting with the commit itself. */
	protected synchronized List<byte[]> getDeltaChain() throws StorageException {
		// Computed once per view; commits created later do not change it.
		if (deltaChain == null) {
			deltaChain = new ArrayList<>();
			deltaChain.add(commitName);
			addDeltaPredecessors(commitName, deltaChain);
		}
		return deltaChain;
	}

	/** Adds the delta predecessors of the commit (not the commit itself) to the chain. */
	protected void addDeltaPredecessors(byte[] commitName, List<byte[]> chain) throws StorageException {
		BranchCommitInfo info = BranchedStoreUtils.readCommit(commitName, rawStore);
		// Stops at a missing info, at a SNAPSHOT or at a null predecessor; the last commit added
		// stays in the chain.
		while (info != null && info.getStatus() == BranchCommitInfo.EStatus.DELTA
				&& info.getDeltaPredecessorCommitName() != null) {
			chain.add(info.getDeltaPredecessorCommitName());
			info = BranchedStoreUtils.readCommit(info.getDeltaPredecessorCommitName(), rawStore);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		byte[] rawValue = getRawValue(key);
		if (rawValue == null || isTombStone(rawValue)) {
			return null;
		}
		return resolveDataReference(rawValue, rawStore);
	}

	/** Returns the raw value (data or tomb stone) of the nearest commit of the delta chain writing the key, or null. */
	protected byte[] getRawValue(byte[] key) throws StorageException {
		// Searches from the nearest commit outwards; a tomb stone found there ends the search and
		// hides older values.
		for (byte[] commit : getDeltaChain()) {
			byte[] rawValue = rawStore.get(commitEntryKey(commit, key));
			if (rawValue != null) {
				return rawValue;
			}
		}
		return null;
	}

	/** Merges the entries of the range over the delta chain, nearer commits winning. */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		// The whole range is held in memory before the first callback; the comparator gives
		// byte-wise key equality.
		Map<byte[], byte[]> merged = new TreeMap<>(ByteArrayComparator.INSTANCE);
		// Copied before reversing, so the cached chain keeps its order.
		List<byte[]> chain = new ArrayList<>(getDeltaChain());
		Collections.reverse(chain);
		// Runs oldest first, so entries of nearer commits overwrite older ones in the map.
		for (byte[] commit : chain) {
			// The commit name is cut off, so the keys of all commits merge in one map.
			rawStore.scan(commitEntryKey(commit, beginKey), commitEntryKey(commit, endKey),
					(rawKey, rawValue) -> merged.put(Arrays.copyOfRange(rawKey, commit.length, rawKey.length), rawValue));
		}
		for (Map.Entry<byte[], byte[]> entry : merged.entrySet()) {
			if (!isTombStone(entry.getValue())) {
				// Key-only scans get an empty array, not null.
				byte[] value = new byte[0];
				if (includeValue) {
					value = resolveDataReference(entry.getValue(), rawStore);
				}
				callback.callback(entry.getKey(), value);
			}
		}
	}

	/** Fails as the store is read-only. */
	private StorageException readOnly() {
		return new StorageException("Commit view of store " + getName() + " is read-only!");
	}

	/** {@inheritDoc} */
	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	protected void doRemove(byte[] key) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		throw readOnly();
	}
}
