package com.melnevo.index.search.store;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Shared lucene index over the entire code base.
 */
@AIndex(name = CodeSearchIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "code-search";

	/** Constructor */
	public CodeSearchIndex(IStore store) {
		// The store passed in is kept by the base class and later backs every Lucene directory
		// this index creates.
		super(store);
	}

	/** Create a lucene {@link org.apache.lucene.store.Directory} from this index. */
	public StoreDirectory getLuceneDirectory() throws StorageException {
		// Each call wraps the same store in a new directory object, so every Lucene directory
		// handed out reads and writes this one shared index.
		return new StoreDirectory(store);
	}
}
