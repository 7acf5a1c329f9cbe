package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global log of worker jobs that ran into critical events. Only short entries are kept; the details are in the
 * {@link WorkerLogIndex}.
 */
@AIndex(name = CriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements
		IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor. */
	public CriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts a short log entry. */
	public synchronized void insertWorkerLog(ShortWorkerLog shortLog) throws StorageException {
		// Passing no detailed entry stores only the short one. The method is synchronized so that
		// two inserts through this instance cannot pick the same free timestamp.
		insertLog(shortLog, null);
	}
}
