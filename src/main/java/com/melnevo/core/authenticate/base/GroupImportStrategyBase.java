package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** Common strategy for import of groups. */
public abstract class GroupImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends ImportStrategyBase<ServerDescription> {

	public GroupImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
			ServerOptionIndex optionIndex, String groupName)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		// A plain import refuses a group that is already known, so existing groups are only
		// refreshed through synchronization, which calls importGroup directly.
		if (groupIndex.getValue(groupName) != null) {
			throw new InternalServiceException("Group '" + groupName + "' already exists. Cannot import existing groups!");
		}

		// findGroup is expected to throw when the group is unknown on every server; a null return
		// here would fail in importGroup.
		UserGroup group = findGroup(groupName);
		return importGroup(group, userIndex, groupIndex, optionIndex);
	}

	/**
	 * Updates the group and imports all users contained in the group. If the group already exists, it is replaced,
	 * keeping its projects.
	 */
	public List<String> importGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
									ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, InternalServiceException, BadRequestException, StorageException {
		String groupName = group.getName();
		// Users are imported per server; users whose server could not be resolved are grouped
		// under a null key and are passed on with that null server.
		ListMap<NamedServer<ServerDescription>, String> serverToUsersMapping = getUsersInGroup(group, optionIndex);

		// Delegates are built once per group, not once per user, so their setup cost is paid only
		// once.
		List<UserImportDelegateBase<?>> importDelegates = getUserImportDelegates(optionIndex);
		List<String> result = new ArrayList<>();
		for (NamedServer<ServerDescription> targetServer : serverToUsersMapping.getKeys()) {
			List<String> users = serverToUsersMapping.getCollection(targetServer);
			result.addAll(importUsersFromServer(targetServer, group, users, importDelegates, userIndex, optionIndex));
		}

		// The old group is read after all users were imported, so it reflects the stored state
		// just before the new group replaces it.
		UserGroup oldGroup = groupIndex.getValue(groupName);
		if (oldGroup != null) {
			// Projects are not known externally, so they are carried over from the stored group;
			// otherwise a synchronization would drop them.
			group.setProjects(oldGroup.getProjects());
			// This adjusts stored users' memberships from the old member set to the new one.
			UserGroupUtils.updateGroupMembership(oldGroup, group, userIndex);
		}

		// The group is written last, after every member was stored, so an exception during user
		// import leaves the stored group unchanged.
		groupIndex.setValue(groupName, group);
		return result;
	}

	private List<String> importUsersFromServer(NamedServer<ServerDescription> targetServer, UserGroup group,
											   List<String> users, List<UserImportDelegateBase<?>> importDelegates,
											   UserIndex userIndex, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, StorageException {

		ArrayList<String> result = new ArrayList<>();
		userLoop:
		for (String userName : users) {
			Optional<User> user;
			// Once delegate servers are configured, they alone resolve users and this strategy's
			// own updateOrImportUser is never called.
			if (!importDelegates.isEmpty()) {
				user = getUserFromDelegates(userIndex, optionIndex, importDelegates, userName);
			} else {
				user = updateOrImportUser(userName, targetServer, userIndex, optionIndex);
			}

			// A missing user is logged and skipped rather than failing the whole group; such a
			// user gets no membership and is not in the result.
			if (!user.isPresent()) {
				getLogger().warn("Tried synchronizing group member '" + userName + "' found in group '" + group
						.getName() + "', but did not find the actual user on the server.");
				continue userLoop;
			}

			// Membership is recorded on both sides before the user is stored, so the stored user
			// already lists the group.
			user.get().addGroup(group);
			group.addUser(user.get());
			userIndex.setValue(user.get());
			result.add(userName);
		}
		return result;
	}

	private static Optional<User> getUserFromDelegates(UserIndex userIndex, ServerOptionIndex optionIndex,
													   List<UserImportDelegateBase<?>> importDelegates,
													   String userName)
			throws AuthenticationToolServiceException, StorageException {
		// Delegates are tried in configured order and the first one that finds the user wins;
		// later delegates are not asked.
		for (UserImportDelegateBase<?> delegate : importDelegates) {
			Optional<User> user = delegate.updateOrImportUser(userName, userIndex, optionIndex);
			if (user.isPresent()) {
				return user;
			}
		}

		return Optional.empty();
	}

	private List<UserImportDelegateBase<?>> getUserImportDelegates(ServerOptionIndex optionIndex)
			throws BadRequestException, StorageException {
		PairList<EAuthenticationTool, String> userDelegateServers = getServer().getDescription()
				.getUserDelegateServers();
		// An empty list tells the caller to use this strategy's own user import.
		if (userDelegateServers.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		ArrayList<UserImportDelegateBase<?>> result = new ArrayList<>();
		for (int i = 0; i < userDelegateServers.size(); i++) {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils
					.getProvider(userDelegateServers.getFirst(i));
			UserImportDelegateBase<?> delegate = toolProvider.createUserImportDelegate(optionIndex,
					userDelegateServers.getSecond(i), getLogger());
			result.add(delegate);
		}
		return result;
	}

	/**
	 * Find the group to import from the external source (e.g. TFS) <br>
	 * <br>
	 * If the group is <b>not found for any SolmeRio</b> <code>server</code> the implementing class should provide
	 * feedback to the user by throwing an exception.
	 *
	 * @param groupName group name
	 * @return <code>UserGroup</code> for imported group for TFS usage
	 */
	protected abstract UserGroup findGroup(String groupName) throws AuthenticationToolServiceException,
			InternalServiceException;

	/**
	 * Update user if it exists, import otherwise. This imports admins of a group as well as users.
	 */
	protected abstract Optional<User> updateOrImportUser(String userName, NamedServer<ServerDescription> targetServer,
														 UserIndex userIndex, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, StorageException;

	/**
	 * @return a list of users in the group that are configured on at least one server. Map to a {@link NamedServer} if
	 * resolvable. For users that could not be resolved to a server null should be returned as key.
	 */
	protected abstract ListMap<NamedServer<ServerDescription>, String> getUsersInGroup(UserGroup group,
																					   ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, InternalServiceException, StorageException;

	@Override
	protected String getUserOrGroup() {
		return "group";
	}

}
