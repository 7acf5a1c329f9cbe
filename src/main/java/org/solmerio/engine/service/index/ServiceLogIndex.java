/*
 * Global, compressed log index stored under the name "service-log". It pairs ShortServiceLog
 * summaries with DetailedServiceLog details, and all storage and lookup behavior comes from
 * LogIndexBase.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The service log index.
 */
@AIndex(name = ServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** Index name */
	public static final String INDEX_NAME = "service-log";

	/** {@inheritDoc} */
	public ServiceLogIndex(IStore store) {
		super(store);
	}

}
