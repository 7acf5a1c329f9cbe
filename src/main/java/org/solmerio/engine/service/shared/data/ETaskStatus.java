package org.solmerio.engine.service.shared.data;

/** The status of a task. */
public enum ETaskStatus {

	/** The task is open. */
	OPEN,

	/** The task is being worked on. */
	IN_PROGRESS,

	/** The task is done. */
	RESOLVED
}
