package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for user groups.
 */
@ASolmeRioServiceDoc(description = "Allows changing user groups.")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/** The group index. */
	private UserGroupIndex groupIndex;

	/** Constructor. */
	public UserGroupService() {
		super(UserGroup.class);
	}

	/** Prevents admin from removing himself from admin group. */
	private void preventAdminFromRemovingHimselfFromAdminGroup(
			UserGroup group, UserGroup existingGroup) {
		if (!isAdminGroup(group)) {
			return;
		}

		// Only the requesting user's membership is preserved, and only if they were already in the
		// group.
		String adminUsername = getUser().getUsername();
		if (existingGroup.getUserNames().contains(adminUsername)
				&& !group.getUserNames().contains(adminUsername)) {
			// Re-adds the requesting admin to the incoming group so the update cannot drop them
			// from it.
			group.addUser(getUser());
		}
	}

	/** True if the given group is an admin group. */
	private static boolean isAdminGroup(final UserGroup group) {
		return group.getRole() == ERole.ADMIN;
	}

	/**
	 * Throws an exception if the group is an ADMIN group and doesn't have any
	 * users.
	 */
	private static void checkUserCount(UserGroup group)
			throws InternalServiceException {
		// An ADMIN group sent with no members is rejected before anything is written.
		if (isAdminGroup(group) && group.getUserNames().isEmpty()) {
			throw new InternalServiceException(
					"The admin group must have at least one member");
		}
	}

	/**
	 * Checks if the new group is allowed. Throws an {@link ServiceException} if
	 * not.
	 * 
	 * @param group
	 *            the new group
	 * @param existingGroup
	 *            the group currently in the index with the same name
	 */
	private static void checkRoleChange(UserGroup group,
			UserGroup existingGroup) throws InternalServiceException {

		// roles equal -> always valid
		if (group.getRole() == existingGroup.getRole()) {
			return;
		}

		// role not admin -> valid
		if (group.getRole() != ERole.ADMIN
				&& existingGroup.getRole() != ERole.ADMIN) {
			// Only changes between two non-ADMIN roles pass; any change into or out of ADMIN is
			// rejected.
			return;
		}

		// role changed but contains admin -> invalid
		throw new InternalServiceException(
				"It is not allowed to change an ADMIN group to a non-ADMIN group and vice versa");
	}

	/** Returns the default user index. */
	private UserIndex getUserIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException {

		// Opened here so the later element methods can use the field; this runs before every
		// request, including reads.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);

		if (query.getMethod() != EHttpMethod.GET) {
			// Reads are open; any modifying method requires admin-user permission.
			getPermissions().checkAdminUsers();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup getElement(String elementName, HttpQuery query)
			throws StorageException {

		return groupIndex.getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils
				.toArray(groupIndex.getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup[] listElements() throws StorageException {
		return CollectionUtils.toArray(
				groupIndex.getAllEntries().extractSecondList(),
				UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String elementName, HttpQuery query)
			throws ServiceException, StorageException {

		UserGroup group = groupIndex.getValue(elementName);
		if (group == null) {
			throw new InternalServiceException("No such group exists: "
					+ elementName);
		}

		// The ADMIN group can never be deleted, which keeps at least one admin group in place.
		if (group.getRole() == ERole.ADMIN) {
			throw new InternalServiceException("Cannot delete the admin group");
		}

		// Users drop their membership first so none keep a reference to the deleted group.
		UserGroupUtils.removeAllUsers(group, getUserIndex());

		groupIndex.removeValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String elementName, UserGroup element)
			throws ServiceException, StorageException {

		checkUserCount(element);

		UserGroup existingGroup = null;
		existingGroup = groupIndex.getValue(elementName);

		UserIndex userIndex = getUserIndex();
		if (existingGroup != null) {
			// The role check runs before membership is changed, so a rejected role change leaves
			// users untouched.
			checkRoleChange(element, existingGroup);

			preventAdminFromRemovingHimselfFromAdminGroup(element,
					existingGroup);

			UserGroupUtils.updateGroupMembership(existingGroup, element,
					userIndex);
			// Removing by the old name matters when the group is renamed, so the old key does not
			// linger next to the new one.
			groupIndex.removeValue(existingGroup.getName());

			groupIndex.put(element);
		} else {
			// update list of associated users if new group is created
			UserGroupUtils.addToGroup(element, element.getUserNames(),
					userIndex);
		}

		// Writes the group in both branches; after an update it repeats the earlier put.
		groupIndex.put(element);
	}
}
