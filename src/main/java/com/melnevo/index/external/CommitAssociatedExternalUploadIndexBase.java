package com.melnevo.index.external;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for external upload indexes whose commit info is associated with a commit (branch and
 * timestamp).
 */
public abstract class CommitAssociatedExternalUploadIndexBase<COMMIT extends CommitAssociatedObjectBase>
		extends ExternalUploadIndexBase<COMMIT> {

	/** Constructor. */
	protected CommitAssociatedExternalUploadIndexBase(IStore store) {
		// Adds no behavior of its own; it only narrows the commit type to
		// CommitAssociatedObjectBase.
		super(store);
	}
}
