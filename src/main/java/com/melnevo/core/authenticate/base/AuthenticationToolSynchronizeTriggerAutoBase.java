package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base trigger which executes the {@link GroupSynchronizeStrategyBase#synchronizeAllGroups} or {@link GroupSynchronizeStrategyBase#synchronizeGroup}
 * and calls the {@link UserSynchronizeStrategyBase#synchronizeUsers(ServerOptionIndex, UserIndex, List)}
 */
public abstract class AuthenticationToolSynchronizeTriggerAutoBase extends OptionScheduledTriggerBase {

	/** {@link org.solmerio.engine.index.core.Trigger#execute()} */
	@Override
	public void execute() throws StorageException {
		// All three indices come from the global partition, not a project partition.
		SchemaAwareStorageSystem globalStorage = IndexUtils.getGlobalPartition(rootStorageSystem);
		ServerOptionIndex optionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class, null);
		UserGroupIndex groupIndex = globalStorage.openGlobalIndex(UserGroupIndex.class, null);
		UserIndex userIndex = globalStorage.openGlobalIndex(UserIndex.class, null);

		try {
			synchronize(optionIndex, groupIndex, userIndex);
		} catch (AuthenticationToolServiceException | ServiceException e) {
			getLogger().error(
					"Failed to synchronize with " + getAuthenticationTool() + " server " + getServerName() + ": "
							+ e.getMessage(), e);
		}
	}

	/**
	 * {@link org.solmerio.engine.index.core.Trigger#getExpectedCost()} By default automatic triggers return expensive,
	 * indicating that the tasks is remote and performance consuming.
	 *
	 * This method can be overridden.
	 */
	@Override
	public ETriggerCost getExpectedCost() {
		// Remote calls to the authentication server make this expensive by default.
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Get the server name used for this trigger.
	 */
	protected String getServerName() {
		// For option-scheduled triggers the parameter holds option name and selector; the selector
		// is the server name. A null parameter means the job was not scheduled from an option.
		String parameter = jobDescriptor.getParameter();
		CCSMAssert.isNotNull(parameter, "Trigger was not scheduled by an option!");
		Pair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(parameter);
		return nameAndSelector.getSecond();
	}

	/**
	 * Get the corresponding {@link IAuthenticationToolProvider}
	 */
	protected abstract IAuthenticationToolProvider getToolProvider();

	/**
	 * Get the {@link EAuthenticationTool}
	 */
	protected abstract EAuthenticationTool getAuthenticationTool();

	/**
	 * Get the {@link ServerDescriptionBase} specific for the authentication tool
	 */
	protected abstract Class<? extends ServerDescriptionBase> getDescriptionClass();

	/**
	 * The functionality of the synchronize behavior.
	 */
	protected void synchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		// Automatic triggers always sync every group; the manual subclass overrides this to allow
		// a single group.
		synchronizeAllGroupsAndUsers(optionIndex, groupIndex, userIndex);
	}

	/**
	 * Call {@link GroupSynchronizeStrategyBase#synchronizeAllGroups} followed by {@link #synchronizeUsersWithoutRemoteGroup(ServerOptionIndex, UserGroupIndex, UserIndex)}
	 */
	protected void synchronizeAllGroupsAndUsers(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex) throws AuthenticationToolServiceException, ServiceException, StorageException {
		GroupSynchronizeStrategyBase<?> strategy = getToolProvider().createGroupSynchronizeStrategy(optionIndex,
				getServerName(), getLogger());
		// Groups must be synchronized first, because that step can create users whose remote group
		// membership decides who is handled next.
		strategy.synchronizeAllGroups(optionIndex, groupIndex, userIndex);
		synchronizeUsersWithoutRemoteGroup(optionIndex, groupIndex, userIndex);
	}

	/**
	 * Call {@link UserSynchronizeStrategyBase#synchronizeUsers(ServerOptionIndex, UserIndex, List)} for all users without
	 * a remote group.
	 *
	 * The results of the group synchronization can lead to new users without a remote group. Thus, the remote server has
	 * to be contacted again. Therefore, this operation can take a long time.
	 */
	private void synchronizeUsersWithoutRemoteGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex) throws AuthenticationToolServiceException, ServiceException, StorageException {
		UserSynchronizeStrategyBase<?> strategy = getToolProvider().createUserSynchronizeStrategy(optionIndex,
				getServerName(), getLogger());
		// Only users of this server without any remote-backed group are re-synchronized; users in
		// remote groups were covered by the group pass.
		List<User> users = getUsersWithoutGroup(groupIndex, strategy.getUsersForServer(userIndex));
		strategy.synchronizeUsers(optionIndex, userIndex, users);
	}

	private static List<User> getUsersWithoutGroup(UserGroupIndex groupIndex, List<User> users) throws StorageException {
		List<User> filteredUsers = new ArrayList<>();
		for (User user : users) {
			if (!hasRemoteGroup(groupIndex, user)) {
				filteredUsers.add(user);
			}
		}
		return filteredUsers;
	}

	private static boolean hasRemoteGroup(UserGroupIndex groupIndex, User user) throws StorageException {
		// A group with a non-null remote group counts; purely local groups do not exempt a user.
		return groupIndex.getGroupsForUser(user).stream().anyMatch(group -> group.getRemoteGroup() != null);
	}
}
