package org.solmerio.engine.service.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Contains utility methods for adding or removing users to groups.
 */
public class UserGroupUtils {

	/**
	 * Updates the group between the existingGroup and newGroup. Modifies also
	 * the users database (and not only the group) since changes in the group
	 * need also to be registered in the list of groups for the involved users.
	 * 
	 * @throws StorageException
	 */
	public static void updateGroupMembership(UserGroup existingGroup,
			UserGroup newGroup, UserIndex userIndex) throws StorageException {

		Set<String> oldUsernames = existingGroup.getUserNames();
		Set<String> newUsernames = newGroup.getUserNames();

		// All users that are removed now need to remove the group as well
		Set<String> removedUsers = CollectionUtils.subtract(oldUsernames,
				newUsernames);
		for (String username : removedUsers) {
			// Assumes every listed username exists in the user index; a missing user fails when
			// removing the group.
			User user = userIndex.getValue(username);
			user.removeGroup(existingGroup);
			userIndex.setValue(user);
		}

		// All users that are added now need to add the group as well
		Set<String> addedUsers = CollectionUtils.subtract(newUsernames,
				oldUsernames);
		// Only users not already members get the group added, so existing members are not
		// rewritten.
		addToGroup(newGroup, addedUsers, userIndex);

		// If a user keeps his group but the name of the group changes, the name
		// needs to be adjusted
		if (!existingGroup.getName().equals(newGroup.getName())) {
			Set<String> keptUsers = CollectionUtils.intersectionSet(
					newUsernames, oldUsernames);
			for (String username : keptUsers) {
				User user = userIndex.getValue(username);
				user.removeGroup(existingGroup);
				user.addGroup(newGroup);
				userIndex.setValue(user);
			}
		}
	}

	/**
	 * Adds the users with the given usernames to the given group.
	 * 
	 * @throws StorageException
	 */
	public static void addToGroup(UserGroup group, Set<String> userNames,
			UserIndex userIndex) throws StorageException {

		for (String username : userNames) {
			// Each user is read, changed and written back one at a time, so a failure midway
			// leaves earlier users already updated.
			User user = userIndex.getValue(username);
			user.addGroup(group);
			userIndex.setValue(user);
		}
	}

	/**
	 * Removes all users from the group.
	 * 
	 * @throws StorageException
	 */
	public static void removeAllUsers(UserGroup group, UserIndex userIndex)
			throws StorageException {

		Set<String> usernames = group.getUserNames();
		for (String username : usernames) {
			User user = userIndex.getValue(username);
			user.removeGroup(group);
			userIndex.setValue(user);
		}
	}

	/**
	 * Removes the user from all the groups. Also logs an error if a group is
	 * not found in the group index.
	 * 
	 * @throws StorageException
	 */
	public static void removeFromAllGroups(User user,
			UserGroupIndex groupIndex, ILogger logger)
			throws StorageException {
		Set<String> groupIds = user.getGroupIds();

		for (String groupId : groupIds) {
			UserGroup group = groupIndex.getValue(groupId);
			if (group != null) {
				// The group is saved after each removal, so groups are written one by one.
				group.removeUser(user);
				groupIndex.put(group);
			} else {
				logger.error("Group " + groupId
						+ " not found in group index when removing user "
						+ user + " from all groups");
			}
		}

		// The user's group ids are cleared only in memory; persisting the user is left to the
		// caller.
		user.setGroupIds(new HashSet<String>());
	}

}
