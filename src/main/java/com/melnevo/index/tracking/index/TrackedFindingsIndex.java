/*
 * A branched, compressed project index whose values are ArrayLists of TrackedFinding, serialized
 * whole.
 */
package com.melnevo.index.tracking.index;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the tracked findings per uniform path. */
@AIndex(name = TrackedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsIndex extends SerializationBasedValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "tracked-findings";

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		// The index only passes the store on; reading and writing come from
		// SerializationBasedValueIndexBase.
		super(store);
	}
}
