package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;

/**
 * Index of raw clones, which are not associated to clone classes.
 * 
 */
@AIndex(name = RawCloneIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class RawCloneIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "clone-chunks";

	/**
	 * The {@link TransactionalStore} that is used for per-analysis to get
	 * storage transactions.
	 */
	private TransactionalStore transactionalStore;

	/** Constructor */
	public RawCloneIndex(IStore store) {
		super(store);
	}

	/** Creates a CloneIndexStore instance on the underlying store. */
	public ICloneIndexStore createCloneIndexStore() {
		// Once makeTransactional has been called, stores created afterwards go through the
		// transactional store. Stores created before that keep using the plain store.
		if (transactionalStore != null) {
			return new DirectLookupCloneIndexStoreAdapter(transactionalStore);
		}
		return new DirectLookupCloneIndexStoreAdapter(store);
	}

	/** Makes the store transactional. */
	public TransactionalStore makeTransactional() {
		// The transactional store is created lazily. Repeated calls return the same instance, so
		// all later adapters share one transactional store.
		if (transactionalStore == null) {
			transactionalStore = new TransactionalStore(store);
		}
		return transactionalStore;
	}
}
