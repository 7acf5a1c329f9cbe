/*
 * Adapts the generic group import to LDAP, with each hook forwarding to an LDAPUtils helper.
 * findGroup and getUsersInGroup use the server this strategy was constructed with, while
 * updateOrImportUser uses the server passed by the caller. getUsersInGroup returns member names
 * keyed by NamedServer, and updateOrImportUser takes such a server as an argument, so each member
 * can be resolved against its own server. LDAPException from member listing is wrapped so the base
 * class only sees its declared exceptions.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link GroupImportStrategyBase} that uses LDAP
 *
 */
public class LDAPGroupImportStrategy extends GroupImportStrategyBase<LDAPServerDescription> {

    /** Constructor */
    public LDAPGroupImportStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /** {@inheritDoc}
     *
     * See {@link LDAPUtils#findGroup(String, LDAPServerDescription, String)}.
     */
    @Override
    protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException, InternalServiceException {
        // Passes both the description and the server name, because LDAPUtils takes the connection
        // settings and the name as separate arguments.
        return LDAPUtils.findGroup(groupName, getServer().getDescription(), getServer().getName());
    }

    /** {@inheritDoc}
     *
     * See {@link LDAPUtils#getUsersInGroup(String, LDAPServerDescription, UserGroup, ServerOptionIndex, ILogger)}.
     */
    @Override
    protected ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(UserGroup group, ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, InternalServiceException, StorageException {
        try {
            return LDAPUtils.getUsersInGroup(getServer().getName(), getServer().getDescription(), group, optionIndex, getLogger());
        } catch (LDAPException e) {
            // The LDAPException is kept as the cause, so the original LDAP result stays available
            // to whoever handles the wrapped exception.
            throw new AuthenticationToolServiceException("Group import failed", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Optional<User> updateOrImportUser(String userName, NamedServer<LDAPServerDescription> server, UserIndex userIndex, ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, StorageException {
        // Uses the server argument instead of getServer(), so a member listed under another server
        // is looked up there rather than on the group's server.
        return LDAPUtils.updateOrImportUser(userName, server.getDescription(), server.getName(), userIndex,
                optionIndex, getLogger());
    }
}
