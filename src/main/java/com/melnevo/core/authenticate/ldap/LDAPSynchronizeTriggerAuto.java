/*
 * Scheduled trigger that gives the base synchronization logic LDAP's provider, tool constant and
 * description class; LDAPServerDescription.updateSchedule names this class as its trigger class.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/**
 * Trigger used for LDAP to periodically synchronize
 * users and groups
 *
 */
public class LDAPSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

    /** {@inheritDoc} */
    @Override
    protected IAuthenticationToolProvider getToolProvider() {
        // A new provider per call is enough, since LDAPProvider declares no fields of its own.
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
        return LDAPServerDescription.class;
    }

}
