package org.solmerio.engine.service.user;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Derives the permissions of users from the roles and projects of their groups. */
public class PermissionUtils {

	/** The permissions that apply to the whole server rather than to projects. */
	private static final Set<EPermission> GLOBAL_PERMISSIONS = EnumSet.of(EPermission.ADMIN,
			EPermission.CONFIGURE_PROJECTS, EPermission.VIEW_SYSTEM_STATUS, EPermission.COMMIT_HOOK);

	/**
	 * Creates the permissions of the user: the global permissions of all its
	 * groups and the project permissions for the given projects that belong to
	 * its groups. Administrators get all project permissions for all given
	 * projects.
	 */
	public static Set<PermissionListEntry> createPermissionList(User user, UserGroupIndex userGroupIndex,
			List<String> projects) throws StorageException {
		// A set, so an entry granted by several groups appears only once.
		Set<PermissionListEntry> result = new HashSet<>();
		for (UserGroup group : userGroupIndex.getGroupsForUser(user)) {
			// Admin is judged per group: only the role of a group that itself holds ADMIN is
			// applied to every given project, whatever its project list.
			boolean admin = hasPermission(group, EPermission.ADMIN);
			for (EPermission permission : group.getPermissions()) {
				// Global permissions never belong to a project, so they are added once and skip
				// the project loop.
				if (GLOBAL_PERMISSIONS.contains(permission)) {
					result.add(PermissionListEntry.newGlobalPermission(permission));
					continue;
				}
				// With an empty project list only global permissions are returned.
				for (String project : projects) {
					if (admin || group.getProjects().contains(project)) {
						result.add(PermissionListEntry.newProjectPermission(project, permission));
					}
				}
			}
		}
		return result;
	}

	/** Returns whether one of the groups of the user grants the given global permission. */
	public static boolean userHasGlobalPermission(User user, UserGroupIndex userGroupIndex, EPermission permission)
			throws StorageException {
		// A null user has no permissions and the index is not consulted.
		if (user == null) {
			return false;
		}
		for (UserGroup group : userGroupIndex.getGroupsForUser(user)) {
			if (hasPermission(group, permission)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the role of the group includes the permission. */
	private static boolean hasPermission(UserGroup group, EPermission permission) {
		// Enum constants compare by identity, so == is enough.
		for (EPermission groupPermission : group.getPermissions()) {
			if (groupPermission == permission) {
				return true;
			}
		}
		return false;
	}
}
