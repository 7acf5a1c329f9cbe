package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/**
 * A utility class that manages a set of partitions in a store that can be committed or rolled back as a whole. Use the
 * following pattern:
 *
 * <p>
 * In an initial setup step, decorate the component {@link PartitionedStorageSystem} accessor. After the setup step,
 * either call {@link #commit()} or {@link #rollback()} to commit or rollback the whole transaction.
 */
public class TransactionHandler {

	/** The partitions opened so far. */
	private final Map<String, TransactionalStorageSystem> openPartitions = new HashMap<>();

	/** Commit all open partitions. */
	public synchronized void commit() throws StorageException {
		// This stops at the first partition whose commit throws, so later partitions stay
		// uncommitted. Partitions are kept after commit, so a later call visits them again.
		for (TransactionalStorageSystem store : openPartitions.values()) {
			store.commit();
		}
	}

	/** Rollback all open partitions. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStorageSystem store : openPartitions.values()) {
			store.rollback();
		}
	}

	/**
	 * Decorate the given component accessor, making all requested stores associated with this transaction handler. If
	 * you acquire a store via the decorated {@link PartitionedStorageSystem}, this class will open a store of the given
	 * name and create a {@link TransactionalStorageSystem} wrapping it (if no such wrapped store has already been
	 * requested). The {@link TransactionalStorageSystem} is kept locally. This way, it is possible to call
	 * {@link #commit()} or {@link #rollback()} on the {@link TransactionHandler} instance and have all open stores
	 * committed/rolled back.
	 */
	public PartitionedStorageSystem decorate(PartitionedStorageSystem partitionedStorageSystem) {
		// Only getPartition is overridden; partitions reach the wrapped system only through it.
		return new PartitionedStorageSystem(null) {

			@Override
			public IStorageSystem getPartition(String partitionName) throws StorageException {

				// A repeated request returns the same wrapper. This way every partition handed out
				// is committed or rolled back exactly once per call.
				synchronized (TransactionHandler.this) {
					TransactionalStorageSystem partition = openPartitions.get(partitionName);
					if (partition == null) {
						partition = new TransactionalStorageSystem(partitionedStorageSystem.getPartition(partitionName));
						openPartitions.put(partitionName, partition);
					}

					return partition;
				}
			}

		};
	}

}
