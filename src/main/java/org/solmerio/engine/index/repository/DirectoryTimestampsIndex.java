package org.solmerio.engine.index.repository;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that stores lists of directory timestamps of the repository per
 * branch.
 */
@AIndex(name = DirectoryTimestampsIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class DirectoryTimestampsIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {
	/** The name of this index. */
	public static final String INDEX_NAME = "directory-timestamps";

	/** Constructor. */
	public DirectoryTimestampsIndex(IStore store) {
		// Each branch keeps its own list, because the annotation marks this index as branched; a
		// list is serialized and stored whole as one value.
		super(store);
	}
}
