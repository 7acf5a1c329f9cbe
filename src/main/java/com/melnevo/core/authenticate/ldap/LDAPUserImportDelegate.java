/*
 * Offers the update-or-import of a single LDAP user to code that works through the generic
 * delegate type, bound to the server given at construction. All the work is done by
 * LDAPUtils.updateOrImportUser with that server's description, its name and this delegate's
 * logger.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides possibility to update or import LDAP users.
 *
 */
public class LDAPUserImportDelegate extends UserImportDelegateBase<LDAPServerDescription> {

    /** Constructor */
    public LDAPUserImportDelegate(NamedServer<LDAPServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /**
     * Delegates to {@link LDAPUtils#updateOrImportUser(String, LDAPServerDescription, String,
     * UserIndex, ServerOptionIndex, ILogger)}.
     */
    @Override
    public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, StorageException {
        // The Optional is returned as LDAPUtils produces it; LDAPUserSynchronizeStrategy treats an
        // empty result from this same call as a user not found under the given name.
        return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(), userIndex,
                optionIndex, getLogger());
    }
}
