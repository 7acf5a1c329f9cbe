package org.solmerio.engine.service.shared.data;

/**
 * Permissions granted by the roles of user groups. ADMIN,
 * CONFIGURE_PROJECTS, VIEW_SYSTEM_STATUS and COMMIT_HOOK apply to the whole
 * server, the others to the projects of the group.
 */
public enum EPermission {

	/** Administration of the server, including users and groups. */
	ADMIN,

	/** Creating and configuring projects. */
	CONFIGURE_PROJECTS,

	/** Viewing the system status (workers, logs, load). */
	VIEW_SYSTEM_STATUS,

	/** Submitting commit hook notifications. */
	COMMIT_HOOK,

	/** Viewing a project. */
	VIEW,

	/** Editing the baselines of a project. */
	BASELINE,

	/** Editing the tasks of a project. */
	EDIT_TASKS,

	/** Uploading external data into a project. */
	UPLOAD
}
