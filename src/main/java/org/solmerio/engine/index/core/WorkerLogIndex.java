package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global log of the jobs executed by workers.
 */
@AIndex(name = WorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class WorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public WorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts a log entry. The detailed log may be null. */
	public synchronized void insertWorkerLog(ShortWorkerLog shortLog, DetailedWorkerLog detailedLog)
			throws StorageException {
		// The method is synchronized so that concurrent inserts through this instance cannot
		// collide on the same timestamp. A null detailed log stores only the short entry.
		insertLog(shortLog, detailedLog);
	}
}
