/*
 * Plugs LDAP into the asynchronous group synchronization base. Existence checks look the group up
 * on the LDAP server, imports are delegated to an LDAP group import strategy, and the manual LDAP
 * trigger class is handed to the base. LDAP errors in the check are wrapped in
 * AuthenticationToolServiceException.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/** Synchronizes LDAP groups asynchronously through {@link LDAPSynchronizeTriggerManual}. */
public class LDAPGroupSynchronizeStrategy extends AsynchronousGroupSynchronizeStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPGroupSynchronizeStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException {
		try {
			// findGroupEntry searches below the groups base DN for an entry whose group attribute
			// equals the name, asking for at most one result. No match gives null and thus false,
			// and duplicate entries still count as existing.
			return LDAPUtils.findGroupEntry(group.getName(), getServer().getDescription()) != null;
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected GroupImportStrategyBase<LDAPServerDescription> createGroupImportStrategy(
			NamedServer<LDAPServerDescription> server, ILogger logger) {
		return new LDAPGroupImportStrategy(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return LDAPSynchronizeTriggerManual.class;
	}
}
