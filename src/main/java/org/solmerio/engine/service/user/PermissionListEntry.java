package org.solmerio.engine.service.user;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.service.shared.data.EPermission;

/**
 * One permission of a user: either global (without project) or for a single
 * project (id or alias).
 */
public class PermissionListEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The project (null for global permissions). */
	private final String project;

	/** The permission. */
	private final EPermission permission;

	/** Constructor. */
	private PermissionListEntry(String project, EPermission permission) {
		this.project = project;
		this.permission = permission;
	}

	/** Creates the entry for a permission in the given project. */
	public static PermissionListEntry newProjectPermission(String project, EPermission permission) {
		return new PermissionListEntry(project, permission);
	}

	/** Creates the entry for a global permission. */
	/* package */ static PermissionListEntry newGlobalPermission(EPermission permission) {
		// A null project marks the entry as global; equals, hashCode and toString all rely on
		// that.
		return new PermissionListEntry(null, permission);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(other instanceof PermissionListEntry)) {
			return false;
		}
		PermissionListEntry entry = (PermissionListEntry) other;
		// Objects.equals lets two global entries with null projects match; comparing the enum
		// constants by identity is enough.
		return Objects.equals(project, entry.project) && permission == entry.permission;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(project, permission);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (project == null) {
			// Global entries print just the name, e.g. "ADMIN", and project entries print e.g.
			// "p1:VIEW".
			return permission.name();
		}
		return project + ":" + permission;
	}
}
