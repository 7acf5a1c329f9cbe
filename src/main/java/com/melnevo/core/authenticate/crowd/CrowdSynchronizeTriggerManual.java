/*
 * Binds the manually started synchronization trigger to Crowd. It gives the same provider, tool
 * and description class as CrowdSynchronizeTriggerAuto, so both triggers work with the same Crowd
 * setup.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/** Manual user synchronisation trigger for Atlassian Crowd. */
public class CrowdSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {

	/** {@inheritDoc} */
	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		// Like the automatic trigger, this returns a fresh CrowdProvider on every call.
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
