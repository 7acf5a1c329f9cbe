package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.PartitionStoreBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A partition store implementation that delegates the actual data access to
 * a second store.
 */
public class DelegatingPartitionStore extends PartitionStoreBase {

	/**
	 * Base store that is used to delegate the requests to.
	 */
	private final IStore baseStore;

	/**
	 * Create new partition store.
	 * 
	 * @param baseStore
	 *            Base store to delegate the requests to.
	 * @param name
	 *            Name of the partition.
	 */
	public DelegatingPartitionStore(IStore baseStore, String name) {
		super(name);
		this.baseStore = baseStore;
	}

	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		// includeValue chooses between a full scan and a key-only scan of the base store.
		if (includeValue) {
			baseStore.scan(beginKey, endKey, callback);
		} else {
			baseStore.scanKeys(beginKey, endKey, callback);
		}
	}

	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		return baseStore.get(key);
	}

	@Override
	protected List<byte[]> doBatchGet(List<byte[]> keys) throws StorageException {
		// The batch is forwarded as one call, and the base store's result list is returned as it
		// is.
		return baseStore.get(keys);
	}

	@Override
	protected void doPut(byte[] key, byte[] value) throws StorageException {
		// Writes go straight to the base store; this class keeps no state beyond its name.
		baseStore.put(key, value);
	}

	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
		baseStore.put(keysValues);
	}

	@Override
	protected void doRemove(byte[] key) throws StorageException {
		baseStore.remove(key);
	}

	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		baseStore.remove(keys);
	}

}
