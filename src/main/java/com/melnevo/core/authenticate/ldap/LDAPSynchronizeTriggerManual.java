/*
 * Manually started counterpart of LDAPSynchronizeTriggerAuto, returning the same provider type,
 * tool constant and description class, so both triggers synchronize against the same LDAP
 * configuration.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/**
 * Trigger that allows triggering a LDAP synchronization manually
 */
public class LDAPSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {

    /** {@inheritDoc} */
    @Override
    protected IAuthenticationToolProvider getToolProvider() {
        return new LDAPProvider();
    }

    /** {@inheritDoc} */
    @Override
    protected EAuthenticationTool getAuthenticationTool() {
        return EAuthenticationTool.LDAP;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<LDAPServerDescription> getDescriptionClass() {
        // Must match the description type the provider uses, or the base class would look for the
        // wrong option type.
        return LDAPServerDescription.class;
    }

}
