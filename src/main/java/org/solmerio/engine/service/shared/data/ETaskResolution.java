package org.solmerio.engine.service.shared.data;

/** The resolution of a task. */
public enum ETaskResolution {

	/** Not resolved yet. */
	NONE,

	/** The task was done. */
	DONE,

	/** The task was discarded. */
	DISCARDED
}
