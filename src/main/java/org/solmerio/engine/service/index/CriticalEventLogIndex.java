package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A centralized log for run time events that have been classified as critical
 * enough to warrant a human being taking a look. E.g., potential errors in the
 * index structure that may need a developer to look into.
 */
@AIndex(name = CriticalEventLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> implements
		IGlobalIndex {

	/** {@value} */
	public static final String INDEX_NAME = "critical-event-log";

	/** {@inheritDoc} */
	public CriticalEventLogIndex(IStore store) {
		// Entries are stored in compressed form, as set by the storage option on the class.
		super(store);
	}

}
