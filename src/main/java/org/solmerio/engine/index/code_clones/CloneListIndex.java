/*
 * Declares the "clone-list" project index, which keeps one serialized ArrayList of CloneInfo per
 * key on top of the generic serialization-based value index, with compressed and branched storage
 * options.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the clones ({@link CloneInfo}) of each file.
 */
@AIndex(name = CloneListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneListIndex extends SerializationBasedValueIndexBase<ArrayList<CloneInfo>> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "clone-list";

	/** Constructor. */
	public CloneListIndex(IStore store) {
		// The base class does all reads and writes on this store; this class only fixes the value
		// type, name and options.
		super(store);
	}
}
