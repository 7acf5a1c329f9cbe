/*
 * Refreshes one known user from LDAP and reports whether that user still exists there.
 * synchronizeUser resolves the user's DN with getUserDN, runs updateOrImportUser with that DN, and
 * retries with the stored user name if the DN finds nothing. It returns the user name when either
 * attempt yields a user and empty otherwise, logging a warning on each failed step. LDAPException
 * is wrapped as AuthenticationToolServiceException, and getAuthenticatorIdentifier links
 * synchronized users to LDAPAuthenticator.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link UserSynchronizeStrategyBase} using LDAP
 *
 */
public class LDAPUserSynchronizeStrategy extends UserSynchronizeStrategyBase<LDAPServerDescription> {

    /**
     * Constructor
     */
    public LDAPUserSynchronizeStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /**
     * {@inheritDoc} Updates the user from LDAP, looking it up by its DN first
     * and by its user name if that fails.
     */
    @Override
    protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex,
                                               User user) throws AuthenticationToolServiceException, StorageException {
        try {
            String uid = LDAPUtils.getUserDN(getServer().getDescription(), user, getServer().getName(),
                    optionIndex, getLogger());
            // Without a DN nothing is looked up, not even by user name, and the user is reported
            // as not synchronized.
            if (uid == null) {
                getLogger().warn("LDAP: Error retrieving dn for: " + user.getUsername());
                return Optional.empty();
            }

            Optional<User> ldapUser = LDAPUtils.updateOrImportUser(uid, getServer().getDescription(),
                    getServer().getName(), userIndex, optionIndex, getLogger());

            // fall back on search by username if the user is not found under the DN
            if (!ldapUser.isPresent()) {
                // For example, when getUserDN returns a DN but updateOrImportUser finds no user
                // under it, the second call below tries user.getUsername() instead.
                getLogger().warn(String.format("Could not find user '%s' under cached dn: '%s'. Falling back on search by username.", user.getUsername(), uid));
                ldapUser = LDAPUtils.updateOrImportUser(user.getUsername(), getServer().getDescription(),
                        getServer().getName(), userIndex, optionIndex, getLogger());
            }

            // Empty here means neither the DN nor the user name found a user, and this is logged
            // as an LDAP user that no longer exists.
            if (!ldapUser.isPresent()) {
                /* user does not exist anymore */
                getLogger().warn("LDAP: Trying to synchronize non-existing LDAP user: " + user.getUsername());
                return Optional.empty();
            }

            // Returns the local user's name, not data from ldapUser; the Optional only decides
            // whether the sync succeeded.
            return Optional.of(user.getUsername());
        } catch (LDAPException e) {
            // Only LDAPException is wrapped; StorageException and
            // AuthenticationToolServiceException from the LDAPUtils calls pass through unchanged.
            throw new AuthenticationToolServiceException("Synchronizing users failed: ", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getAuthenticatorIdentifier() {
        return LDAPAuthenticator.IDENTIFIER;
    }

}
