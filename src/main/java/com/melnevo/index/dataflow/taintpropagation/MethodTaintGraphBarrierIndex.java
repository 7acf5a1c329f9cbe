package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Barrier between the local (per method) and the global phase of the taint
 * analysis: writing it after all method taint graphs of a commit are generated
 * creates the delta that starts the global phase.
 */
@AIndex(name = MethodTaintGraphBarrierIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodTaintGraphBarrierIndex extends LongIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "method-taint-graph-barrier";

	/** The single key of the index. */
	private static final String MODIFICATION_KEY = "mostRecentModification";

	/** Constructor. */
	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/** Records a modification at the given commit. */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		// The single key is overwritten on each call, so the index holds only the latest commit
		// timestamp, and the change of this value is the delta that starts the global phase.
		setValue(MODIFICATION_KEY, commit.getTimestamp());
	}
}
