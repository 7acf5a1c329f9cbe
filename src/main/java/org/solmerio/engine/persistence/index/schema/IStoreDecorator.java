package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Wraps the stores opened for indexes, see {@link IndexSchema#setDecorator(IStoreDecorator)}.
 */
public interface IStoreDecorator {

	/** Returns the wrapped store. */
	IStore decorate(IStore store);
}
