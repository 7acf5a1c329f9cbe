package com.melnevo.index.reviews.crucible;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index mapping keys of {@link FileInRevision}s to the ids of the reviews containing them. */
@AIndex(name = FileInRevisionIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FileInRevisionIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "filesInRevisions";

	/** Constructor. */
	public FileInRevisionIndex(IStore store) {
		// Keys are FileInRevision.getKey strings. Each value is the set of review ids, so a file
		// shared by several reviews keeps all of their ids.
		super(store);
	}
}
