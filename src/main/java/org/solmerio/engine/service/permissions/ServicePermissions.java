package org.solmerio.engine.service.permissions;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.PermissionListEntry;
import org.solmerio.engine.service.user.PermissionUtils;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Answers permission questions for one user, optionally bound to one project; the check methods
 * throw UnauthorizedException, the may/has methods return a boolean.
 */
public class ServicePermissions {

	/** User whose permissions are checked */
	private final User user;
	private final UserGroupIndex userGroupIndex;

	private final ProjectIndex projectIndex;
	/**
	 * May be null for services without a project; every check on the current project then fails
	 * the not-null assertion in userHasProjectPermission.
	 */
	private final String currentProject;

	/**
	 * Create an instance for a user that wants to access a specific project on the
	 * server.
	 *
	 * @param project may be <code>null</code> (for services that are not related to
	 *                a specific project).
	 */
	public ServicePermissions(User user, String project, UserGroupIndex userGroupIndex, ProjectIndex projectIndex) {
		this.user = user;
		currentProject = project;
		this.userGroupIndex = userGroupIndex;
		this.projectIndex = projectIndex;
	}

	/**
	 * Checks whether the user has the permission for the given project (or projects
	 * alias) or belongs to an administrator group.
	 *
	 * @param projectOrAlias Can be the project id or its alias.
	 */
	private boolean userHasProjectPermission(String projectOrAlias, EPermission permission) throws StorageException {
		// Precondition: a project id or alias is required, so project-bound checks on an instance
		// created without a project fail here.
		CCSMAssert.isNotNull(projectOrAlias);
		// Holders of the global ADMIN or CONFIGURE_PROJECTS permission pass every project check,
		// for any project and any permission, before the project is even resolved.
		if (hasAdminUsersPermission()) {
			return true;
		}
		if (mayConfigureProjects()) {
			return true;
		}

		// Permissions may be granted on the project id or on its alias, so both names are
		// collected; a missing alias is dropped rather than matched as null.
		ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);
		List<String> projectAndAlias = Stream.of(projectInfo.getId(), projectInfo.getAlias()).filter(Objects::nonNull)
				.collect(Collectors.toList());
		// Example: id "p1" with alias "a1" and VIEW requests VIEW on "p1" or VIEW on "a1"; a grant
		// on either name suffices.
		List<PermissionListEntry> requestedPermission = CollectionUtils.map(projectAndAlias,
				name -> PermissionListEntry.newProjectPermission(name, permission));
		// Only entries for the id and alias are built, so grants on unrelated projects cannot
		// match.
		Set<PermissionListEntry> permissionList = PermissionUtils.createPermissionList(user, userGroupIndex,
				projectAndAlias);

		// Any overlap between the user's entries and the requested ones grants the permission.
		return !CollectionUtils.intersectionSet(permissionList, requestedPermission).isEmpty();

	}

	/**
	 * Reads a list of visible projects from a {@link SchemaAwareStorageSystem}
	 * installation and returns the project names sorted alphabetically.
	 *
	 * @param alsoCheckAliasIfPresent Whether to check the permissions against the
	 *                                alias as well. If this is set to
	 *                                <code>true</code> and the project has an
	 *                                alias, the user must either have permission for
	 *                                the project, the alias, or both. If the param
	 *                                is set to <code>false</code>, the permission
	 *                                check is only performed for the project id.
	 * 
	 * @param includeDeleting        Whether or not to include projects that are
	 *                               being deleted or reanalyzed.
	 * 
	 * @param returnIds              If returnIds is true, then only the project id
	 *                               is returned, otherwise the alias is returned if
	 *                               it exists.
	 */
	private List<String> getVisibleProjects(ProjectIndex projectIndex, boolean alsoCheckAliasIfPresent,
			boolean includeDeleting, boolean returnIds) throws StorageException {

		// A set, so a name reached twice is listed once before sorting.
		Set<String> visibleProjects = new HashSet<>();
		for (ProjectInfo project : projectIndex.getAllEntries().extractSecondList()) {

			// Skipped projects are never permission-checked and never returned.
			if (!includeDeleting && project.isDeletingOrReanalyzing()) {
				continue;
			}

			// Each check consults the global permissions first, so admins and project configurers
			// see every project.
			boolean userMayViewProject = mayReadProject(project.getId());
			// The alias is only checked when the project has one.
			boolean userMayViewAlias = project.getAlias() != null && mayReadProject(project.getAlias());

			// A readable alias alone makes the project visible only when alias checking is
			// enabled.
			if (userMayViewProject || (alsoCheckAliasIfPresent && userMayViewAlias)) {

				// The alias replaces the id only if alias checking is on, the alias is readable
				// and ids were not requested. Example: user may read "p1" and alias "a1" gives
				// "a1"; user may read only "p1" gives "p1".
				if (!alsoCheckAliasIfPresent || !userMayViewAlias || returnIds) {
					visibleProjects.add(project.getId());
				} else {
					visibleProjects.add(project.getAlias());
				}

			}

		}
		// Returns the names in alphabetical order.
		return CollectionUtils.sort(visibleProjects);
	}

	/**
	 * Reads a list of visible projects from a {@link SchemaAwareStorageSystem}
	 * installation and returns the project names sorted alphabetically.
	 *
	 * @param includeAliases Whether to also check the permissions against the
	 *                       project alias. If this is set to <code>true</code> and
	 *                       the user may view the alias, the alias is returned
	 *                       instead of the project id. If set to
	 *                       <code>false</code>, only the project id is checked and
	 *                       returned.
	 */
	public List<String> getVisibleProjects(SchemaAwareStorageSystem globalStorageSystem, boolean includeAliases)
			throws StorageException {
		// Projects being deleted or reanalyzed are left out.
		return getVisibleProjects(globalStorageSystem, includeAliases, false);
	}

	/**
	 * Reads a list of visible projects from a {@link SchemaAwareStorageSystem}
	 * installation and returns the project ids.
	 *
	 * @param globalStorageSystem the storage system to get the projects from
	 */
	public List<String> getVisibleProjectsIds(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Alias grants count for visibility, but only ids are returned; projects being deleted or
		// reanalyzed are excluded.
		return getVisibleProjects(globalStorageSystem.openGlobalIndex(ProjectIndex.class, null), true, false, true);
	}

	/**
	 * Reads a list of visible projects from a {@link SchemaAwareStorageSystem}
	 * installation, optionally including those in the process of deletion, and
	 * returns the project names sorted alphabetically.
	 *
	 * @param includeAliases  Whether to also check the permissions against the
	 *                        project alias. If this is set to <code>true</code> and
	 *                        the user may view the alias, the alias is returned
	 *                        instead of the project id. If set to
	 *                        <code>false</code>, only the project id is checked and
	 *                        returned.
	 * @param includeDeleting Whether to include the projects in the process of
	 *                        being deleted or reanalyzed.
	 */
	public List<String> getVisibleProjects(SchemaAwareStorageSystem globalStorageSystem, boolean includeAliases,
			boolean includeDeleting) throws StorageException {
		// Ids are not forced, so a readable alias replaces the id whenever includeAliases is true.
		return getVisibleProjects(globalStorageSystem.openGlobalIndex(ProjectIndex.class, null), includeAliases,
				includeDeleting, false);
	}

	/**
	 * Checks read permissions for the current project and throws an exception if
	 * the user is unauthorized to do this.
	 */
	public void checkRead() throws ServiceException, StorageException {
		// Uses the project given at construction, which must not be null here.
		checkReadInProject(currentProject);
	}

	/**
	 * Checks read permissions for a specific named project.
	 */
	public void checkReadInProject(String project) throws ServiceException, StorageException {
		if (!mayReadProject(project)) {
			throw new UnauthorizedException(
					"User '" + user + "' does not have permission to view project '" + project + "'");
		}
	}

	/**
	 * Checks whether the current user is allowed to read the given project.
	 *
	 * @throws StorageException
	 */
	public boolean mayReadProject(String project) throws StorageException {
		return userHasProjectPermission(project, EPermission.VIEW);
	}

	/** Checks permission for editing the current projects baseline. */
	public void checkEditBaseline() throws ServiceException, StorageException {
		// Global ADMIN or CONFIGURE_PROJECTS also passes, whatever the project grants.
		if (!userHasProjectPermission(currentProject, EPermission.BASELINE)) {
			throw new UnauthorizedException(
					"User '" + user + "' does not have permission to edit baselines in  '" + currentProject + "'");
		}
	}

	/** Check permission for editing tasks. */
	public void checkEditTasks() throws ServiceException, StorageException {
		if (!userHasProjectPermission(currentProject, EPermission.EDIT_TASKS)) {
			throw new UnauthorizedException(
					"User '" + user + "' does not have permission to edit tasks in  '" + currentProject + "'");
		}
	}

	/**
	 * Checks permission for scheduler and worker services, which requires admin
	 * permissions.
	 */
	public void checkAdminSchedulerAndWorker() throws ServiceException, StorageException {
		// Need to have admin permissions
		checkAdmin();
	}

	/**
	 * Checks whether the user has permission for administration on the server.
	 *
	 * @throws StorageException
	 */
	public void checkAdmin() throws UnauthorizedException, StorageException {
		if (!hasAdminUsersPermission()) {
			throw new UnauthorizedException("User '" + user + "' does not have administration permissions!");
		}
	}

	/**
	 * Checks whether the user has permission for administration of projects on the
	 * server (users may have limited permission to manage their project(s) but this
	 * does not give them access to all projects).
	 *
	 */
	public void checkAdminProjects() throws ServiceException, StorageException {
		if (!mayConfigureProjects()) {
			throw new UnauthorizedException("User '" + user + "' does not have project administration permissions!");
		}
	}

	/** Checks whether the user has permission for user administration. */
	public void checkAdminUsers() throws ServiceException, StorageException {
		// Need to be administrator
		checkAdmin();
	}

	/**
	 * Checks whether the user has permission to administrate users on the server.
	 */
	public boolean hasAdminUsersPermission() throws StorageException {
		return PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.ADMIN);
	}

	/**
	 * Checks whether the user has permission to configure projects on the server.
	 */
	public boolean mayConfigureProjects() throws StorageException {
		return PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.CONFIGURE_PROJECTS);
	}

	/**
	 * Checks whether the user has permission to edit tasks for the current project.
	 */
	public boolean mayEditTasks() throws StorageException {
		return userHasProjectPermission(currentProject, EPermission.EDIT_TASKS);
	}

	/**
	 * Checks whether the user has permission to view the system status.
	 */
	public boolean mayViewSystemStatus() throws StorageException {
		return PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Check permission for viewing and editing server options. Currently this is a
	 * feature for all users.
	 *
	 * @throws ServiceException
	 */
	public void checkAccessServerOptions() throws ServiceException {
		// Currently, everyone gets to do this
	}

	/**
	 * Checks whether user may access data for debugging.
	 *
	 * @throws ServiceException if the user does not have administration permissions
	 */
	public void checkDebug() throws ServiceException, StorageException {
		// Debug services require admin permissions.
		checkAdmin();
	}

	/**
	 * Checks whether the user is allowed to edit the whole profile data for another
	 * user.
	 */
	public void checkUserEdit(User currentUser, User editedUser) throws ServiceException, StorageException {

		// Default: users can always edit their own data
		if (editedUser.getUsername().equals(currentUser.getUsername())) {
			// Usernames are compared exactly; editing one's own profile needs no further
			// permission.
			return;
		}

		// otherwise user administration permission is required
		checkAdminUsers();
	}

	/**
	 * Checks permissions for reading user options.
	 */
	public void checkReadUserOptions() {
		// Currently, everyone can read user options.
	}

	/** Exception in case of insufficient user permissions. */
	public static class UnauthorizedException extends ServiceException {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new instance with the given message.
		 */
		public UnauthorizedException(String message) {
			// 403 is the HTTP Forbidden status passed on to ServiceException.
			super(message, 403);
		}

		/**
		 * Creates a new instance with the given message and cause.
		 */
		public UnauthorizedException(String message, Throwable t) {
			super(message, t, 403);
		}
	}

	/**
	 * Provides access to backup service.
	 */
	public void checkBackupAccess() throws UnauthorizedException, StorageException {
		// Need to have admin permissions
		checkAdmin();
	}

	/**
	 * Checks permissions for external analysis upload.
	 * 
	 * @throws StorageException
	 */
	public void checkExternalAnalysisImport() throws UnauthorizedException, StorageException {

		// Need to have upload permissions to upload to a project
		if (!userHasProjectPermission(currentProject, EPermission.UPLOAD)) {
			// Like every project check, this requires a non-null current project.
			throw new UnauthorizedException(
					"User '" + user + "' does not have permission to upload data into project '" + currentProject + "'");
		}
	}

	/**
	 * Checks permissions to view system status
	 *
	 * @throws StorageException
	 */
	public void checkSystemStatus() throws UnauthorizedException, StorageException {
		// Need to have permissions to view system status
		if (!mayViewSystemStatus()) {
			throw new UnauthorizedException(
					"User '" + user + "' does not have the permission to view the system status!");
		}
	}

	/**
	 * Checks the permissions for a posted commit hook.
	 * 
	 * @throws StorageException
	 */
	public void checkCommitHook() throws StorageException, UnauthorizedException {
		// A global permission, independent of the current project.
		if (!PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.COMMIT_HOOK)) {
			throw new UnauthorizedException("User may not submit information on commit hooks!");
		}
	}
}
