package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Holds all information about an user group
 */
public class UserGroup implements Serializable {

	/** Version */
	private static final long serialVersionUID = 1L;

	/** Usernames of users part of this group. */
	private final Set<String> userNames = new HashSet<String>();

	/** The projects for which this group has the set of permissions. */
	private final Set<String> projects = new HashSet<String>();

	/** The role for this user group */
	private final ERole role;

	/** The name of the group */
	private final String name;

	/** The authentication tool used to manage this user group. */
	private final EAuthenticationTool authenticationTool;

	/**
	 * The group name in the scope of the authentication tool for user groups
	 * that originate from a third party tool (may be <code>null</code>).
	 */
	private String remoteGroup;

	/**
	 * The name of the remote server this group comes from (may be
	 * <code>null</code>)
	 */
	private String remoteServer;

	/**
	 * Creates a group with the Melnevo authentication tool and no remote
	 * info.
	 */
	public UserGroup(ERole role, String name) {
		// Local groups have no remote group or server, so originatesFrom matches them only with a
		// null server name.
		this(role, name, EAuthenticationTool.MELNEVO, null, null);
	}

	/**
	 * Create a new user group. Each group is associated with one standard role.
	 * If groups are imported from a central authentication server, the
	 * <code>remoteGroup</code>/<code>remoteServer</code> refer to the original
	 * group provided by that server.
	 */
	public UserGroup(ERole role, String name,
			EAuthenticationTool authenticationTool, String remoteGroup,
			String remoteServer) {
		// Role and tool must be non-null because getPermissions and originatesFrom dereference
		// them; the name is not checked.
		CCSMAssert.isNotNull(role);
		CCSMAssert.isNotNull(authenticationTool);
		this.role = role;
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/**
	 * Returns the set projects that this group grants access to. The set may be
	 * empty, but will never be <code>null</code>.
	 */
	public UnmodifiableSet<String> getProjects() {
		return CollectionUtils.asUnmodifiable(projects);
	}

	/**
	 * Sets all projects with which this user group is allowed to access.
	 * {@link #projects} will be overriden with this set.
	 */
	public void setProjects(Collection<String> projectNames) {
		// The set is cleared and refilled in place, replacing the old contents; a null argument
		// throws after the clear, leaving the set empty.
		projects.clear();
		projects.addAll(projectNames);
	}

	/** Returns the group role */
	public ERole getRole() {
		return role;
	}

	/** Adds a user to this group */
	public void addUser(User user) {
		userNames.add(user.getUsername());
	}

	/** Removes a user from this group */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** Returns the name of this group */
	public String getName() {
		return name;
	}

	/** Returns an unmodifiable set of user names of this group */
	public UnmodifiableSet<String> getUserNames() {
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/** Sets the users who are members of this group */
	public void setUserNames(Set<String> usernames) {
		// Replaces the members in place; given names are not lowercased, unlike User usernames.
		userNames.clear();
		userNames.addAll(usernames);
	}

	/** Returns the tool the group originates from. */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/**
	 * Whether the group has been imported from the given authentication service.
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool,
			String serverName) {
		// Server names are compared null-safely, so two null servers match; the remote group name
		// is not compared.
		return this.authenticationTool.equals(authenticationTool)
				&& Objects.equals(this.remoteServer, serverName);
	}

	/**
	 * Returns the name of the remote group. May be <code>null</code>.
	 */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/** Sets the remote group name and server */
	public void setRemoteInfo(String remoteGroup, String remoteServer) {
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the name /URL of the remote server. Might be <code>null</code>*/
	public String getRemoteServer() {
		return remoteServer;
	}

	/** Returns the permissions related to this group's role */
	public EPermission[] getPermissions() {
		return role.getPermissions();
	}

	/**
	 * Returns a human-readable representation.
	 */
	@Override
	public String toString() {
		return name + " (" + role + ")";
	}

}
