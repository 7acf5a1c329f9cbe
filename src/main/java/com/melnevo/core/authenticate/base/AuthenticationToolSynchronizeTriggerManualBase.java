package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger which can be scheduled either by the user or by the service.
 * The job descriptor parameter has to be the server name and the group name separated by
 * {@value com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase#DELIMITER}.
 * If the parameter has another format, an {@link AssertionError} will be thrown.
 *
 * Thus, this trigger can be scheduled to synchronize a single group or all groups.
 * When all groups should be synchronized, the group name has to be "#ALL_GROUPS#".
 */
public abstract class AuthenticationToolSynchronizeTriggerManualBase
		extends AuthenticationToolSynchronizeTriggerAutoBase {

	/** The name of the server. */
	private String serverName;

	/** The name of the group that should be synchronized. */
	private String groupName;

	/** Splits the job descriptor parameter into server name and group name. */
	@Override
	protected void postInitHook() {
		// The parameter must have exactly one ":"; "corp:devs" gives server "corp" and group
		// "devs", while "a:b:c" or a missing colon fails the assertion. A trailing empty group
		// name is dropped by split, so "corp:" also fails.
		String[] serverAndGroupName = jobDescriptor.getParameter().split(AsynchronousGroupSynchronizeStrategyBase.DELIMITER);
		CCSMAssert.isTrue(serverAndGroupName.length == 2,
				"Expected exactly server name and group name separated by '" + ":" + "', but was "
						+ jobDescriptor.getParameter());
		serverName = serverAndGroupName[0];
		groupName = serverAndGroupName[1];
	}

	/** {@link AuthenticationToolSynchronizeTriggerAutoBase#getServerName()} */
	@Override
	protected String getServerName() {
		return serverName;
	}

	/** {@link AuthenticationToolSynchronizeTriggerAutoBase#synchronize(ServerOptionIndex, UserGroupIndex, UserIndex)} */
	@Override
	protected void synchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		// "#ALL_GROUPS#" must match the marker the asynchronous strategy writes when no group is
		// given.
		if (groupName.equals("#ALL_GROUPS#")) {
			synchronizeAllGroupsAndUsers(optionIndex, groupIndex, userIndex);
		} else {
			synchronizeSingleGroup(optionIndex, groupIndex, userIndex);
		}
	}

	/** Call {@link GroupSynchronizeStrategyBase#synchronizeGroup} for a single group. */
	private void synchronizeSingleGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		GroupSynchronizeStrategyBase<?> strategy = getToolProvider().createGroupSynchronizeStrategy(optionIndex,
				getServerName(), getLogger());
		// The group is looked up locally by name; it must exist before syncing, otherwise the job
		// fails with a bad request.
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			throw new BadRequestException("Group " + groupName + " not found!");
		}
		strategy.synchronizeGroup(optionIndex, groupIndex, userIndex, group);
	}
}
