/*
 * Fills the import hook of the generic user import for LDAP, calling the same
 * LDAPUtils.updateOrImportUser as LDAPUserImportDelegate with this strategy's own server.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * LDAP implementation for {@link UserImportStrategyBase}
 *
 */
public class LDAPUserImportStrategy extends UserImportStrategyBase<LDAPServerDescription> {

    /**
     * Constructor
     */
    public LDAPUserImportStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
        super(server, logger);
    }

    /** {@inheritDoc} */
    @Override
    protected Optional<User> importUser(String userName, UserIndex userIndex,
                                        ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, StorageException {
        // Identical call to LDAPUserImportDelegate.updateOrImportUser, so the strategy and the
        // delegate give the same result for the same user name and server.
        return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(), userIndex,
                optionIndex, getLogger());
    }
}
