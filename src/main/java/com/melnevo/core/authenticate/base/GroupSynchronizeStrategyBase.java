package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Common strategy to synchronize groups - without having external group support in SolmeRio.
 * Basis is that groups are already known to SolmeRio, e.g. when a certain group is configured for a server for TFS or
 * Github.
 *
 * <p>
 * Synchronize a group does the following:
 * <ol>
 * <li>Go through all Users in the group</li>
 * <li>Update User information</li>
 * </ol>
 */
public abstract class GroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** Name of the GET parameter for the group. */
	public static final String GROUP_PARAMETER_NAME = "group";

	/** Value of the GROUP_PARAMETER_NAME in case of a request to synchronizeAllGroups */
	public static final String ALL_GROUPS = "#ALL_GROUPS#";

	private final GroupImportStrategyBase<ServerDescription> groupImportStrategy;

	public GroupSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
		// The import strategy is created in the constructor, so createGroupImportStrategy runs
		// before subclass fields are initialized and must not rely on them.
		this.groupImportStrategy = createGroupImportStrategy(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
						  WorkerIndex workerIndex)
			throws AuthenticationToolServiceException, ServiceException, StorageException {

		String groupName = query.getStringParameter(GROUP_PARAMETER_NAME);

		// Without a group parameter, or with the all-groups marker, every group originating from this server is synchronized.
		if (groupName != null && !ALL_GROUPS.equals(groupName)) {
			String synchronizedGroup = singleGroupSynchronize(optionIndex, groupIndex, userIndex, groupName);
			return Arrays.asList(synchronizedGroup);
		}

		return synchronizeAllGroups(optionIndex, groupIndex, userIndex);
	}

	private String singleGroupSynchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
										  String groupName)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			// A single named group must already exist locally; unknown names are rejected instead
			// of imported.
			throw new BadRequestException("Group " + groupName + " not found!");
		}
		synchronizeGroup(optionIndex, groupIndex, userIndex, group);
		return group.getName();
	}

	/**
	 * Synchronize every existing group on this server
	 *
	 * @return List of all synchronized groups.
	 */
	public List<String> synchronizeAllGroups(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
											 UserIndex userIndex)
			throws AuthenticationToolServiceException, BadRequestException, StorageException {

		List<String> synchronizedGroups = new ArrayList<String>();
		List<UserGroup> groups = getGroupsForServer(groupIndex);

		// An InternalServiceException fails only its own group; other exception types abort the
		// whole run and groups already processed stay synchronized.
		for (UserGroup group : groups) {
			try {
				synchronizeGroup(optionIndex, groupIndex, userIndex, group);
				synchronizedGroups.add(group.getName());
			} catch (InternalServiceException e) {
				// log and otherwise ignore internal errors
				getLogger().warn("Synchronizing group '" + group.getName() + "' failed.", e);
			}
		}

		return synchronizedGroups;
	}

	private List<UserGroup> getGroupsForServer(UserGroupIndex groupIndex) throws StorageException {
		PairList<String, UserGroup> groups = groupIndex.getAllEntries();
		// Only groups whose origin matches both this server's authentication tool and this
		// server's name are included.
		return CollectionUtils.filter(groups.extractSecondList(),
				group -> group.originatesFrom(getServer().getDescription().getAuthenticationTool(),
						getServer().getName())
		);
	}

	/**
	 * Updates or removes the given group by updating external operations that affect users.
	 *
	 * @throws InternalServiceException to indicate that synchronization of the group has failed but that others might still succeed.
	 */
	protected void synchronizeGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
									UserGroup group)
			throws AuthenticationToolServiceException, InternalServiceException, BadRequestException, StorageException {
		// A group that no longer exists externally loses all its users and is not imported again.
		if (handleRemovedGroup(optionIndex, userIndex, group)) {
			return;
		}
		// The members are read anew from the server, so importGroup drops those that left the group.
		group.setUserNames(Collections.emptySet());
		groupImportStrategy.importGroup(group, userIndex, groupIndex, optionIndex);
	}

	/** If group has been removed, remove all users associated with it in SolmeRio and return true. */
	protected boolean handleRemovedGroup(ServerOptionIndex optionIndex, UserIndex userIndex, UserGroup group)
			throws AuthenticationToolServiceException, StorageException {
		// The local group record itself is not deleted here, only its members are removed.
		if (!groupExists(optionIndex, group)) {
			UserGroupUtils.removeAllUsers(group, userIndex);
			return true;
		}
		return false;
	}

	/** Check on the server if the group exists. */
	protected abstract boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException, StorageException;

	protected abstract GroupImportStrategyBase<ServerDescription> createGroupImportStrategy(
			NamedServer<ServerDescription> server, ILogger logger);
}
