/*
 * Plugs Crowd into the asynchronous group synchronization base. It answers whether a group still
 * exists on the Crowd server, creates the Crowd import strategy for a given server, and returns
 * the manual Crowd trigger class for the base to use. Each hook works alone: the existence check
 * uses the held server, while the import strategy is built for the server passed in.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/** Synchronizes Crowd groups asynchronously through {@link CrowdSynchronizeTriggerManual}. */
public class CrowdGroupSynchronizeStrategy extends AsynchronousGroupSynchronizeStrategyBase<CrowdServerDescription> {

	/** Constructor. */
	public CrowdGroupSynchronizeStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException {
		// Only the held server description and the group's name reach CrowdUtils; the option index
		// plays no part in the check.
		return CrowdUtils.groupExists(getServer().getDescription(), group.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected GroupImportStrategyBase<CrowdServerDescription> createGroupImportStrategy(
			NamedServer<CrowdServerDescription> server, ILogger logger) {
		return new CrowdGroupImportStrategy(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return CrowdSynchronizeTriggerManual.class;
	}
}
