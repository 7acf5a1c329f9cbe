/*
 * Binds the automatic synchronization trigger to Crowd by naming its provider, its tool and its
 * server description class. CrowdServerDescription names this class as the trigger class of its
 * updateSchedule option.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/** Automatic user synchronisation trigger for Atlassian Crowd. */
public class CrowdSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	/** {@inheritDoc} */
	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		// A new provider is created on each call, so nothing built by an earlier provider is
		// reused here.
		return new CrowdProvider();
	}

	/** {@inheritDoc} */
	@Override
	protected EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ServerDescriptionBase> getDescriptionClass() {
		return CrowdServerDescription.class;
	}
}
