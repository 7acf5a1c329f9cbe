/*
 * Immutable value object with what a dashboard perspective needs about the current user, all users
 * and groups, projects, options, licence, feature toggles and the instance. All fields are final
 * and assigned once in the constructor, which keeps the given collections as passed instead of
 * copying them. Only the two project lists have getters, and PerspectiveContextService fills only
 * those two, passing null for the rest.
 */
package com.melnevo.service.dashboard;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.PermissionListEntry;

public class PerspectiveContext {

	private final User currentUser;
	private final Set<PermissionListEntry> currentUserPermissions;
	private final List<User> allUsers;
	private final List<UserGroup> allGroups;

	private final List<String> projects;
	private final List<ProjectInfo> projectInfos;
	/**
	 * Projects whose analysis is still in its initial run, kept apart from the ready projects.
	 */
	private final List<String> initialProjects;

	private final List<String> allowedPerspectivePageNames;
	private final Map<String, IOption> userOptions;
	private final String adminContactURL;
	private final LicenseInfoService.LicenseInfo licenseInfo;
	private final Set<EFeatureToggle> enabledFeatureToggles;
	private final String instanceName;

	/**
	 * The parameter order differs from the field order: projects is fourth, initialProjects sixth,
	 * and currentUserPermissions comes tenth, after adminContactURL, so positional calls with many
	 * nulls must be counted carefully.
	 */
	public PerspectiveContext(User currentUser, List<User> allUsers, List<UserGroup> allGroups, List<String> projects,
			List<ProjectInfo> projectInfos, List<String> initialProjects, List<String> allowedPerspectivePageNames,
			Map<String, IOption> userOptions, String adminContactURL,
			Set<PermissionListEntry> currentUserPermissions, LicenseInfoService.LicenseInfo licenseInfo,
			Set<EFeatureToggle> enabledFeatureToggles, String instanceName) {
		this.currentUser = currentUser;
		this.allUsers = allUsers;
		this.allGroups = allGroups;
		this.projects = projects;
		this.projectInfos = projectInfos;
		this.initialProjects = initialProjects;
		this.allowedPerspectivePageNames = allowedPerspectivePageNames;
		this.userOptions = userOptions;
		this.adminContactURL = adminContactURL;
		this.currentUserPermissions = currentUserPermissions;
		this.licenseInfo = licenseInfo;
		this.enabledFeatureToggles = enabledFeatureToggles;
		this.instanceName = instanceName;
	}

	public List<String> getInitialProjects() {
		return initialProjects;
	}

	public List<String> getProjects() {
		return projects;
	}

}
