package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A clone class: a set of clones with (nearly) the same content. */
public class CloneClassInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The ID of the clone class. */
	private final String id;

	/** The clones. */
	private final ArrayList<CloneInfo> clones;

	/** Constructor. */
	public CloneClassInfo(String id, Collection<CloneInfo> clones) {
		this.id = id;
		// The collection is copied, but getClones hands out this list itself, so changes by
		// callers alter the clone class.
		this.clones = new ArrayList<>(clones);
	}

	/** Returns the clones. */
	public List<CloneInfo> getClones() {
		return clones;
	}
}
