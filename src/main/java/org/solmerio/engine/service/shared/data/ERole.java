package org.solmerio.engine.service.shared.data;

/** The roles of user groups, each granting a fixed set of permissions. */
public enum ERole {

	/** Administrators have all permissions. */
	ADMIN(EPermission.values()),

	/** Developers may view and work with the projects of their group. */
	DEVELOPER(EPermission.VIEW, EPermission.BASELINE, EPermission.EDIT_TASKS, EPermission.UPLOAD);

	/** The permissions of the role. */
	private final EPermission[] permissions;

	/** Constructor. */
	private ERole(EPermission... permissions) {
		// ADMIN passes values(), so any permission later added to EPermission is also granted to
		// administrators.
		this.permissions = permissions;
	}

	/** Returns (a copy of) the permissions of this role. */
	public EPermission[] getPermissions() {
		// Cloned because one array backs every use of this constant.
		return permissions.clone();
	}
}
