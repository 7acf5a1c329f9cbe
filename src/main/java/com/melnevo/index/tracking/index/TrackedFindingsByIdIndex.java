/*
 * A branched, compressed project index that maps each finding ID to a single TrackedFinding.
 * insertOrUpdateFindings turns a list of findings into ID/value entries and writes them in a
 * single setValues call.
 */
package com.melnevo.index.tracking.index;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the tracked findings (also dead ones) by their ID. */
@AIndex(name = TrackedFindingsByIdIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsByIdIndex extends SerializationBasedValueIndexBase<TrackedFinding> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/** Constructor. */
	public TrackedFindingsByIdIndex(IStore store) {
		super(store);
	}

	/** Stores the findings under their IDs, replacing existing entries. */
	public void insertOrUpdateFindings(List<TrackedFinding> findings) throws StorageException {
		// All entries are collected first, so the store receives one setValues call for the whole
		// list.
		PairList<String, TrackedFinding> entries = new PairList<>();
		for (TrackedFinding finding : findings) {
			// Findings that share an ID are both added to the list.
			entries.add(finding.getId(), finding);
		}
		setValues(entries);
	}
}
