package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/**
 * Base class of all indexes. An index gives typed access to the data of one store.
 */
public abstract class IndexBase {

	/** The store of the index. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		// Every index wraps the given store, and subclasses reach it through this wrapper.
		this.store = new ConvenientStore(store);
	}
}
